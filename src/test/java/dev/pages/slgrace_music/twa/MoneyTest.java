package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoneyTest {
    private final Context app = Host.app();

    @Test public void loadedRatesShowThePriceInTheChosenCurrencyBesideNaira() throws Exception {
        Host.backend();
        Money.setChoice(app, "USD");
        assertEquals("USD", Money.activeCode(app));
        Money.load(app);
        // load runs in the background, so the looper is pumped until the text gains a parenthesis;
        // 2500 / 1550 = 1.6129, shown as $1.61.
        Host.until(() -> Money.fmt(app, 250000).contains("("));
        // 2,500 naira at 1,550 naira a dollar.
        assertEquals("$1.61  (₦2,500)", Money.fmt(app, 250000));
    }

    @Test public void aCurrencyWorthLessThanANairaConvertsAndZeroOrNegativeRatesAreSkipped() throws Exception {
        Host.serve("rates.json", "{\"VND\": 0.06, \"SEK\": 0, \"NOK\": -140}");
        Money.load(app);
        Money.setChoice(app, "VND");
        Host.until(() -> Money.fmt(app, 250000).contains("("));
        // 2,500 naira at 0.06 naira a dong.
        assertEquals("₫41,667  (₦2,500)", Money.fmt(app, 250000));
        // The rate of 0 for SEK and the rate of -140 for NOK were skipped on load, so both choices
        // fall back to plain naira.
        Money.setChoice(app, "SEK");
        assertEquals("₦2,500", Money.fmt(app, 250000));
        Money.setChoice(app, "NOK");
        assertEquals("₦2,500", Money.fmt(app, 250000));
    }

    /**
     * The choice defaults to AUTO; 123450 kobo keeps its kobo as ₦1,234.50, nairaFmt takes whole
     * naira, and an unknown code uses itself plus a space as its symbol.
     */
    @Test public void nairaIsShownPlainWholeOrWithKobo() {
        assertEquals("AUTO", Money.choice(app));
        Money.setChoice(app, "NGN");
        assertEquals("₦1,234.50", Money.fmt(app, 123450));
        assertEquals("₦2,500", Money.nairaFmt(2500));
        assertEquals("XYZ ", Money.symbol("XYZ"));
    }
}
