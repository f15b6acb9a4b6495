// Stand-in for the host: a plain replacement written from the mod's call sites, not the host's code.
package net.minecraft.client;

/** Where the view is taken from. */
public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
