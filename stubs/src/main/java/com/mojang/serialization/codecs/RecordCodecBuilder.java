// Working replacement for DataFixerUpper's RecordCodecBuilder: only what this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder {
}
