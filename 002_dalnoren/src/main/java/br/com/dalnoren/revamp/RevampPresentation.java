/*
 * Builds the points of a rotating circle of radius 10, set just above a center point, for a law
 * boundary.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.presentation.ActionVisual;

import java.util.ArrayList;
import java.util.List;

public final class RevampPresentation {
  public static List<ActionVisual.Point> lawBoundary(ActionVisual.Point center,
      long age, boolean reduced) {
    List<ActionVisual.Point> out = new ArrayList<>();
    int count = reduced ? 8 : 24;
    // The rotation repeats every 80 ticks; for example, age 20 gives an offset of π/2, and reduced
    // mode draws 8 points instead of 24.
    double offset = Math.floorMod(age, 80L) * Math.PI / 40.0D;
    for (int i = 0; i < count; i++) {
      double angle = offset + Math.PI * 2.0D * i / count;
      out.add(new ActionVisual.Point(center.x() + Math.cos(angle) * 10.0D,
          center.y() + 0.12D, center.z() + Math.sin(angle) * 10.0D));
    }
    return List.copyOf(out);
  }

  private RevampPresentation() {
  }
}
