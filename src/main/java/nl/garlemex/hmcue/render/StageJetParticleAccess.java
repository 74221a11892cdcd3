/*
 * Declares a getter and setter for one boolean flag, plus a three-colour setter.
 */
package nl.garlemex.hmcue.render;

public interface StageJetParticleAccess {
    void hmcue$stageJet(boolean value);
    boolean hmcue$stageJet();
    void hmcue$colors(int primary, int secondary, int smoke);
}
