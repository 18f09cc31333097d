// Working replacement for DataFixerUpper's DataFixer: the host has one data version, so nothing is ever upgraded.
package com.mojang.datafixers;

public interface DataFixer {
}
