package com.lordania.map;

/**
 * Build-time constants baked into the app.
 */
public final class BuildConfig {

    /**
     * Map style URL. Defaults to OpenFreeMap's public "liberty" style; the system property
     * lordania.map.style overrides it.
     */
    public static final String MAP_STYLE_URL =
            System.getProperty("lordania.map.style", "https://tiles.openfreemap.org/styles/liberty");

    /** Build identification. */
    public static final String BUILD_TYPE = "preview";
    public static final String VERSION_NAME = "0.4.2";
    public static final int VERSION_CODE = 6;
    public static final String APPLICATION_ID = "com.lordania.map";
    public static final boolean DEBUG = false;

    /** Backend base URL; the system property lordania.api.base overrides it. */
    public static final String API_BASE = System.getProperty("lordania.api.base", "https://stays.example");

    /** Routing service base URL; the system property lordania.routing.base overrides it. */
    public static final String ROUTING_BASE =
            System.getProperty("lordania.routing.base", "https://routing.openstreetmap.de");
}
