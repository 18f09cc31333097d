/*
 * Runs an in-server smoke test of how powers charge spirituality (SP) and sanity, counting each
 * check through a fixture and writing a JSON report before returning the check count. First every
 * revamp module is activated at full, half-cost and zero SP. Bindable modules with non-negative
 * cost are expected to charge any shortfall to sanity, and all others to be refused without
 * payment. Then the Sun Halo toggle is bound, cast, ticked and exited, and the refundable-payment
 * receipt flow is exercised at three balances.
 */
package br.com.dalnoren.revamp;

import br.com.dalnoren.domain.CharacterState;
import br.com.dalnoren.occult.OccultService;
import br.com.dalnoren.occult.OccultState;
import br.com.dalnoren.powers.PowerDefinitions;
import br.com.dalnoren.server.PlayerService;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.server.MinecraftServer;

public final class SanityImmersionSmoke {
  /**
   * Spends in steps of at most 200 until the balance reaches zero, so the drained modes start from
   * an empty pool.
   */
  private static void drain(CharacterState c) {
    while (c.spirituality() > 0) c.spendSpirituality(Math.min(200, c.spirituality()));
  }

  public static int run(MinecraftServer server) throws Exception {
    // The fixture is closed when run exits, whether it returns normally or by exception.
    try (var f = new SeaFixture(server, 25_216)) {
      int paid = 0, passive = 0;

      // Iterate the modules in a deterministic order.
      for (var id : new TreeSet<>(RevampModules.ids())) {
        var d = RevampModules.get(id);
        // Mode 0 keeps the sequence's starting SP, mode 1 drains and then refills half the cost,
        // and mode 2 leaves SP at zero.
        for (int mode = 0; mode < 3; mode++) {
          var c = CharacterState.adminSequence(d.design().pathway(), d.sequence());
          if (mode > 0) {
            drain(c);
            if (mode == 1) c.regenerate(Math.max(0, d.cost() / 2.0));
          }
          // Both states are reset before each activation, so sanity starts from a fresh
          // OccultState, which the expected formula below takes to be 100.
          PlayerService.save(f.p, c);
          OccultService.save(f.p, new OccultState());
          double before = c.spirituality();
          var result = OccultService.activation(f.p, c, id, d.cost());
          if (PowerDefinitions.bindable(id) && d.cost() >= 0) {
            f.ck(result.allowed(), "native acquired debit " + id + " mode=" + mode);
            f.near(c.spirituality(), Math.max(0, before - d.cost()), "no negative SP");
            // Sanity loses 1.25 per point of cost that SP could not cover. For cost 20 with 10 SP
            // before, the deficit of 10 gives 100 - 12.5 = 87.5, while a full balance leaves it at
            // 100.
            f.near(
                OccultService.state(f.p).sanity,
                Math.max(0, 100 - Math.max(0, d.cost() - before) * 1.25),
                "exact deficit-only sanity " + id);
            PlayerService.save(f.p, c);
            double sane = OccultService.state(f.p).sanity;
            // A repeat cast is only tested when a cooldown is running or sanity is exhausted,
            // because otherwise a second activation could rightly be allowed.
            if (c.cooldownRemaining(id, OccultService.now(f.p)) > 0 || sane <= 0) {
              f.ck(
                  !OccultService.activation(f.p, c, id, d.cost()).allowed(),
                  "cooldown or collapse prevents duplicate payment");
              f.near(
                  OccultService.state(f.p).sanity, sane, "refused cast does not charge");
            }
            paid++;
          } else {
            f.ck(!result.allowed(), "passive does not become a paid active");
            f.near(c.spirituality(), before, "passive no payment");
            passive++;
          }
        }
      }

      // Drive the real toggle, upkeep and release paths.
      var c = CharacterState.adminSequence("sun", 5);
      drain(c);
      f.ck(c.bind(0, 0, "revamp_sol_halo").allowed(), "bind actual Halo");
      PlayerService.save(f.p, c);
      OccultService.save(f.p, new OccultState());
      f.cast();
      var snapshot = new JsonObject();
      SolarArts.snapshot(f.p, snapshot);
      f.ck(
          snapshot.getAsJsonObject("solar").get("halo").getAsBoolean(),
          "real Halo starts with zero SP");
      double sane = OccultService.state(f.p).sanity;
      // After 20 ticks sanity must have dropped while SP stays exactly zero, showing that upkeep
      // switched to sanity instead of ending the Halo.
      f.ticks(20);
      f.ck(
          OccultService.state(f.p).sanity < sane
              && PlayerService.state(f.p).spirituality() == 0.0,
          "actual upkeep spends sanity instead of ending");
      // Sneaking exits the Halo, and the following 40 ticks must leave sanity unchanged.
      f.shift();
      double after = OccultService.state(f.p).sanity;
      f.ticks(40);
      f.near(OccultService.state(f.p).sanity, after, "free exit stops upkeep");

      // Uses the same three balances as above, with 8 SP as the partial case against a 20-point
      // charge.
      for (int mode = 0; mode < 3; mode++) {
        var payer = CharacterState.adminSequence("sun", 5);
        if (mode > 0) {
          drain(payer);
          if (mode == 1) payer.regenerate(8.0);
        }
        PlayerService.save(f.p, payer);
        OccultService.save(f.p, new OccultState());
        double initial = payer.spirituality();
        // The receipt is taken before paying, so refunding it must return exactly what pay
        // debited: SP back to the initial balance and sanity back to 100.
        var receipt = OccultService.refundable(f.p, 20.0);
        f.ck(
            OccultService.pay(f.p, 20.0),
            "native refundable debit accepts full/partial/zero SP");
        f.ck(OccultService.refund(f.p, receipt), "native veto returns paid resource types");
        f.near(f.sp(), initial, "refund cannot turn sanity into SP");
        f.near(
            OccultService.state(f.p).sanity, 100.0, "veto restores only its actual sanity debit");
        f.ck(!OccultService.refund(f.p, receipt), "receipt cannot refund twice");
        // A receipt opened with no payment after it must refund nothing in either resource.
        var unpaid = OccultService.refundable(f.p, 20.0);
        f.ck(
            !OccultService.refund(f.p, unpaid),
            "unpaid window cannot mint either resource");
        f.near(f.sp(), initial, "unpaid and replayed windows preserve balance");
      }

      // With sanity at zero, even a 1-point payment has to be refused.
      var empty = new OccultState();
      empty.sanity = 0;
      OccultService.save(f.p, empty);
      f.ck(!OccultService.pay(f.p, 1), "empty sanity refuses further power");
      // The report records the check and module counts plus how many cases took the paid and the
      // passive branches.
      var out = Path.of("build-reports/0740/sanity-server.json");
      Files.createDirectories(out.getParent());
      Files.writeString(
          out,
          new GsonBuilder()
              .setPrettyPrinting()
              .create()
              .toJson(
                  Map.of(
                      "status", "PASS",
                      "checks", f.checks,
                      "modules", RevampModules.ids().size(),
                      "activePaymentCases", paid,
                      "passiveRefusals", passive,
                      "nativeSustainedHalo", true,
                      "connectedClient", false)));
      return f.checks;
    }
  }
}
