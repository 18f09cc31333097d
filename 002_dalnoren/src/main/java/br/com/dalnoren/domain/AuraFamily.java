/*
 * Fixed set of aura families, ending in a catch-all OTHER.
 */
package br.com.dalnoren.domain;

public enum AuraFamily { UNDEAD, ARTHROPOD, AQUATIC, ANIMAL, HUMANOID, ELEMENTAL, SPIRIT, OTHER }
