/*
 * Defines the plugin-message channel name and the one-byte type codes that open every payload.
 * Codes 1 to 7 are client requests dispatched by the plugin; codes 20 to 28 are server replies and
 * pushes.
 */
package com.jalvinor.images;

public final class Protocol {
    public static final String CHANNEL = "jalvinor:images";
    public static final byte C_HELLO = 1;
    public static final byte C_UPLOAD_BEGIN = 2;
    public static final byte C_UPLOAD_CHUNK = 3;
    public static final byte C_UPLOAD_FINISH = 4;
    public static final byte C_PLACE = 5;
    public static final byte C_REMOVE = 6;
    public static final byte C_REQUEST_SYNC = 7;

    public static final byte S_HELLO = 20;
    public static final byte S_UPLOAD_ACCEPT = 21;
    public static final byte S_UPLOAD_COMPLETE = 22;
    public static final byte S_ERROR = 23;
    public static final byte S_PLACEMENT_UPSERT = 24;
    public static final byte S_PLACEMENT_REMOVE = 25;
    /**
     * An image transfer sends one begin, then the announced number of chunks, then one end.
     */
    public static final byte S_IMAGE_BEGIN = 26;
    public static final byte S_IMAGE_CHUNK = 27;
    public static final byte S_IMAGE_END = 28;

    private Protocol() {
    }
}
