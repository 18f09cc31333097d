package br.com.dalnoren.world.structures;

public final class LandmarkVerticalFit
{
  /** Baza landmarku liczona od gruntu kolumny, przesunieta o offset gruntu. */
  public static int groundedBase(int worldMinY, int worldMaxYInclusive, int surfaceY,
      int highestOffset, int columnGroundOffset)
  {
    // Ground offset must lie within the landmark's height.
    if(columnGroundOffset < 0 || columnGroundOffset > highestOffset)
      throw new IllegalArgumentException("landmark_ground_offset");
    // roznica liczona w long i nasycona do zakresu int przed przekazaniem do base
    return base(worldMinY, worldMaxYInclusive,
        Math.clamp((long)surfaceY - columnGroundOffset, Integer.MIN_VALUE, Integer.MAX_VALUE),
        highestOffset);
  }

  /** Kolumna wymaga fundamentu, gdy jej najnizszy blok lezy najwyzej jeden poziom nad gruntem. */
  public static boolean foundationColumn(int lowestOffset, int columnGroundOffset)
  {
    return lowestOffset <= columnGroundOffset + 1;
  }

  /** Dopasowuje baze do granic swiata, zostawiajac do 2 blokow zapasu na dole i do 3 na gorze. */
  public static int base(int worldMinY, int worldMaxYInclusive, int surfaceY, int highestOffset)
  {
    if(highestOffset < 0 || worldMaxYInclusive < worldMinY)
      throw new IllegalArgumentException("landmark_height_bounds");
    int spare = worldMaxYInclusive - worldMinY - highestOffset;
    if(spare < 0)
      throw new IllegalArgumentException("landmark_exceeds_world_height");
    // Bottom takes at most half the spare rows, and spare 0 leaves no margin at either end.
    int bottom = Math.min(2, spare / 2);
    int top = Math.min(3, spare - bottom);
    // Bounds never cross because bottom + top never exceeds spare; e.g. spare 3 gives bottom 1 and
    // top 2.
    return Math.clamp(surfaceY, worldMinY + bottom, worldMaxYInclusive - highestOffset - top);
  }

  private LandmarkVerticalFit(){}
}
