// Working replacement for DataFixerUpper's JsonOps: only what this mod calls.
package com.mojang.serialization;

public class JsonOps {
}
