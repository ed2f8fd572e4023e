package llc.chinesepod.android.api;

/**
 * The video host's API, relative to Constants.WISTIA_BASE_URL. WistaAPIController builds it and
 * passes each Call<JsonArray> result to onWResponse or onWFailure; no request is declared yet,
 * because no screen asks for one.
 */
public interface WistaAPI {
}
