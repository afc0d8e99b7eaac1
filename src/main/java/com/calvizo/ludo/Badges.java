package com.calvizo.ludo;

/** Country flags and the labels of official roles. */
public final class Badges {
    private Badges() {}

    /** An official role as shown on a pill: its label and accent colour. */
    public static final class Tag {
        public final String label;
        public final int color;

        Tag(String label, int color) {
            this.label = label;
            this.color = color;
        }
    }

    /** The flag emoji of a two-letter country code, or "" so callers can leave the flag out. */
    public static String flag(String countryCode) {
        String f = OfficialUi.flag(countryCode);
        // OfficialUi answers an invalid code with the globe; here it means "no flag".
        return "🌐".equals(f) ? "" : f;
    }

    /** The tag of a role code, or null for a code this app does not know. */
    public static Tag officialTag(String code) {
        if (code == null) return null;
        switch (code) {
            case "super_admin": return new Tag("SUPER ADMIN", ThemeColors.GOLD_BRIGHT);
            case "manager": return new Tag("MANAGER", ThemeColors.PURPLE_BRIGHT);
            case "country_official": return new Tag("COUNTRY OFFICIAL", ThemeColors.CYAN_BRIGHT);
            case "all_country_official": return new Tag("GLOBAL OFFICIAL", ThemeColors.NEO_CYAN);
            case "bd": return new Tag("BD", ThemeColors.BLUE);
            case "agency": return new Tag("AGENCY", ThemeColors.PINK);
            case "host": return new Tag("HOST", ThemeColors.GREEN_ONLINE);
            default: return null;
        }
    }
}
