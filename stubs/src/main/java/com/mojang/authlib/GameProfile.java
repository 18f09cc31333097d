// Working replacement for authlib's GameProfile: only what this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
