package dev.pages.slgrace_music.twa;

import android.content.Context;

import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/** Price display: amounts come in kobo and are charged in Naira; other currencies are shown for guidance only. */
public final class Money {

    /**
     * Filled only by load. Until a response arrives every code misses, and fmt shows plain Naira.
     */
    private static final Map<String, Double> NGN_PER_UNIT = new HashMap<>(); // naira per one unit of each currency
    private static boolean loaded = false;

    private Money() {}

    /** Fetches exchange rates; on any failure nothing is converted and prices show in Naira. */
    public static void load(Context c) {
        Api.get("/api/rates", (j, e) -> {
            if (j == null) return;
            JSONObject r = j.optJSONObject("rates");
            if (r == null) return;
            Iterator<String> it = r.keys();
            while (it.hasNext()) {
                String code = it.next();
                double perUnit = r.optDouble(code, 0);
                // Zero, negative and missing rates are skipped, so a rate that is present is
                // always positive.
                if (perUnit <= 0) continue;
                // Each rate is naira per unit, below 1 for a currency worth less than a naira.
                NGN_PER_UNIT.put(code.toUpperCase(Locale.US), perUnit);
            }
            loaded = true;
        });
    }

    /** The shopper's pick: "AUTO" for the device currency, or an ISO code. */
    public static String choice(Context c) {
        return c.getSharedPreferences("sgm", Context.MODE_PRIVATE).getString("currency", "AUTO");
    }

    public static void setChoice(Context c, String code) {
        c.getSharedPreferences("sgm", Context.MODE_PRIVATE).edit().putString("currency", code).apply();
    }

    /** The device locale's currency, falling back to NGN. */
    public static String deviceCurrency() {
        try {
            // Throws for locales with no country. The catch then falls back to NGN.
            Currency def = Currency.getInstance(Locale.getDefault());
            if (def != null) return def.getCurrencyCode();
        } catch (Exception ignored) {}
        return "NGN";
    }

    public static String activeCode(Context c) {
        String ch = choice(c);
        return "AUTO".equals(ch) ? deviceCurrency() : ch;
    }

    public static String symbol(String code) {
        try {
            Currency cur = Currency.getInstance(code);
            if (cur != null) return cur.getSymbol(Locale.getDefault());
        } catch (Exception ignored) {}
        // Unknown codes show as the code plus a space, for example "XYZ 12.50".
        return code + " ";
    }

    /** Converted price when a rate exists, always alongside the Naira figure, which is the actual charge. */
    public static String fmt(Context c, long koboAmount) {
        // 250000 kobo is 2500.0 naira. At a rate of 1500, the converted figure is 1.666…, which
        // shows as "1.67", followed by "(₦2,500)".
        double naira = koboAmount / 100.0;
        String code = activeCode(c);
        if (!"NGN".equals(code)) {
            Double rate = NGN_PER_UNIT.get(code);
            if (rate != null && rate > 0) {
                double converted = naira / rate;
                return symbol(code) + trim(converted) + "  (" + nairaFmt(naira) + ")";
            }
        }
        return nairaFmt(naira); // no rate or NGN chosen, so show it plain
    }

    public static String nairaFmt(double naira) {
        // Whole amounts drop the decimals, so 2500.0 gives "₦2,500" and 1234.5 gives "₦1,234.50".
        if (naira == Math.floor(naira)) return "\u20A6" + String.format(Locale.US, "%,.0f", naira);
        return "\u20A6" + String.format(Locale.US, "%,.2f", naira);
    }

    /**
     * Fewer decimals for larger values, so 123.4 gives "123", 12.34 gives "12.3" and 1.234 gives
     * "1.23".
     */
    private static String trim(double v) {
        if (v >= 100) return String.format(Locale.US, "%,.0f", v);
        if (v >= 10)  return String.format(Locale.US, "%,.1f", v);
        return String.format(Locale.US, "%,.2f", v);
    }

    /** Notice that the final charge is made in Naira. */
    public static final String CHARGE_NOTE =
            "Prices show in your own currency for guidance. Payment itself is charged in Naira (\u20A6) by Paystack.";
}
