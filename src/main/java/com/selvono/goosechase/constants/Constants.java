package com.selvono.goosechase.constants;

import java.io.File;

/**
 * Values shared across the app. The hosts of the service and of its media are settings (Java
 * system properties read at each call), so a run can point them at another server.
 */
public class Constants {

    /**
     * Path of the REST API on the service host. It starts and ends with "/", so it can follow the
     * host directly and serve as a Retrofit base URL.
     */
    public static final String SERVER_API = "/api/v1/";

    /**
     * Where a camera app writes a team photo before it is read back.
     */
    public static final File TEMP_IMAGE_FILE = new File(System.getProperty("java.io.tmpdir"), "goosechase_team_photo.jpg");

    public static final String SERVICE_HOST_SETTING = "goosechase.serviceHost";
    public static final String MEDIA_HOST_SETTING = "goosechase.mediaHost";
    public static final String PICTURE_HOST_SETTING = "goosechase.pictureHost";
    public static final String HINT_HOST_SETTING = "goosechase.hintHost";

    /**
     * Scheme and host of the service, without a trailing "/".
     */
    public static String serviceHost() {
        return System.getProperty(SERVICE_HOST_SETTING, "https://www.service.example");
    }

    /**
     * Base URL of the REST API, ending with "/".
     */
    public static String serverApiUrl() {
        return serviceHost() + SERVER_API;
    }

    /**
     * Prefix of game, team and submission media keys, ending with "/".
     */
    public static String mediaHost() {
        return System.getProperty(MEDIA_HOST_SETTING, "https://media.example/");
    }

    /**
     * Prefix of user pictures, ending with "/".
     */
    public static String pictureHost() {
        return System.getProperty(PICTURE_HOST_SETTING, "https://goosechase.s3.amazonaws.com/");
    }

    /**
     * Prefix of mission hint images, ending with "/".
     */
    public static String hintHost() {
        return System.getProperty(HINT_HOST_SETTING, "https://media-bucket.example/");
    }
}
