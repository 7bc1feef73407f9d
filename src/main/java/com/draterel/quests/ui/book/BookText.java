/*
 * Supplies the book's strings. t() puts "questbook." in front of a key and looks it up through
 * QuestI18n, while lang() and locale() take the language from the current KsLang context and fall
 * back to QuestI18n's current language, so n() formats numbers in the same language as the texts.
 * The other helpers combine BookModel's formatting with these lookups and keep no state.
 */
package com.draterel.quests.ui.book;

import com.draterel.quests.book.RerollQuote;
import com.draterel.quests.config.CurrencyHelper;
import com.draterel.quests.config.QuestConfig;
import com.draterel.quests.kslang.KsLang;
import com.draterel.quests.localization.QuestI18n;

import java.time.LocalTime;
import java.util.Locale;

/**
 * The quest book's wording: {@code questbook.*} keys through {@link QuestI18n}, in the language
 * of the current {@link KsLang} context (the server language outside one), plus the number,
 * time and currency texts that go with them.
 */
public final class BookText {

    private static final String PREFIX = "questbook.";

    private BookText() {}

    /** The text of {@code questbook.<key>} with {0}, {1}, ... filled from {@code args}. */
    public static String t(String key, Object... args) {
        QuestI18n i18n = QuestI18n.getInstance();
        String full = PREFIX + key;
        // Without arguments the one-argument lookup is used; with arguments they are passed on for
        // {0}, {1}, and so on.
        return args.length == 0 ? i18n.get(full) : i18n.get(full, args);
    }

    /** The full language code of the current context, e.g. "de-DE". */
    public static String lang() {
        String lang = KsLang.getCurrentLanguage();
        // This fallback applies when no KsLang context is set.
        return lang != null ? lang : QuestI18n.getInstance().getCurrentLanguage();
    }

    public static Locale locale() {
        return BookModel.localeOf(lang());
    }

    /** A grouped number in the current language. */
    public static String n(long value) {
        return BookModel.formatNumber(value, locale());
    }

    /** A clock time as "HH:mm". */
    public static String time(LocalTime time) {
        if (time == null) return "";
        // Seconds are dropped: 9:05:42 gives "09:05".
        return BookModel.twoDigits(time.getHour()) + ":" + BookModel.twoDigits(time.getMinute());
    }

    /**
     * Time left until a reset, in whole minutes rounded up: {@code countdown.days} (days, hours)
     * from one day on, {@code countdown.hours} (hours, minutes) from one hour on, else
     * {@code countdown.minutes} (minutes).
     */
    public static String countdown(long nowMillis, long resetAtMillis) {
        // Adding 59,999 before the integer division rounds up to whole minutes, so 61 s counts as
        // 2. A reset already in the past counts 0 and shows countdown.minutes with 0. Example:
        // 90,061,000 ms is 1501.02 minutes, rounded to 1502, which is 1 day and 62 minutes, so
        // countdown.days gets (1, 1) and the leftover 2 minutes are not shown.
        long minutes = (Math.max(0L, resetAtMillis - nowMillis) + 59_999L) / 60_000L;
        long days = minutes / 1440;
        long hours = minutes % 1440 / 60;
        if (days > 0) return t("countdown.days", days, hours);
        if (hours > 0) return t("countdown.hours", hours, minutes % 60);
        return t("countdown.minutes", minutes);
    }

    /** The name of a quote's currency: the economy's name in economy mode, else the token word. */
    public static String currency(String currencyKey) {
        CurrencyHelper ch = CurrencyHelper.getInstance();
        // The economy's name is used only when all three hold; an economy quote with no helper, or
        // with economy mode off, still reads as tokens.
        if (RerollQuote.CURRENCY_ECONOMY.equals(currencyKey) && ch != null && ch.isEconomyMode()) {
            return ch.getCurrencyName();
        }
        return t("tokens");
    }

    /** A state chip as {label, textColor, lineColor}; the label is {@code state.<state>}. */
    public static String[] stateChip(BookModel.State state) {
        // The key comes from the lowercased state name, so READY looks up "state.ready".
        String label = t("state." + state.name().toLowerCase(Locale.ROOT));
        return switch (state) {
            case NEW -> new String[]{label, Ui.TEXT, Ui.LINE};
            case ACTIVE -> new String[]{label, Ui.OK, Ui.OK_LINE};
            case READY -> new String[]{label, Ui.GOLD, Ui.GOLD_DIM};
            case COMPLETED -> new String[]{label, Ui.MUTED, Ui.LINE};
            case LOCKED -> new String[]{label, Ui.FAINT, Ui.LINE_SOFT};
        };
    }

    /** Whether the book shows the quest streak. */
    public static boolean streakEnabled(QuestConfig config) {
        // A missing config hides the streak.
        return config != null && config.isQuestStreakEnabled();
    }
}
