// Stand-in for Minecraft's PassiveEntity (class_1296): a baby while its age is below 0, growing a tick at a time.
package net.minecraft;

public class class_1296 extends class_1308 {
    private int breedingAge;

    public void setBreedingAge(int breedingAge) { this.breedingAge = breedingAge; }

    public boolean method_6109() { return breedingAge < 0; }

    @Override
    public void tick() {
        // A positive age stays put here, while Minecraft counts it down to 0.
        if (breedingAge < 0) breedingAge++;
    }
}
