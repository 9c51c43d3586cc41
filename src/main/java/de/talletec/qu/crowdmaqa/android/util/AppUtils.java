/*
 * Static helpers that split description markup into text and media segments, hash strings to hex
 * MD5, read and write Gson JSON trees, count whole days until a date, and forward JSON fetches and
 * HTTPS connections to ApiClient. The methods do not call each other and hold no state.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.annotation.SuppressLint;

import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.TypeAdapters;
import com.google.gson.stream.JsonReader;

import de.talletec.qu.crowdmaqa.android.GlobalState;
import de.talletec.qu.crowdmaqa.android.network.ApiClient;
import de.talletec.qu.crowdmaqa.android.util.exceptions.ResponseException;

import java.io.EOFException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class AppUtils {

    /**
     * Splits a description into text segments (type 2) and media tag ids (type 1)
     */
    public static ArrayList<MediaSegment> parseMediaTags(String description) {
        ArrayList<MediaSegment> segments = new ArrayList<>();
        // A tag matches when id is its first attribute or follows other attributes ending in a
        // space, and group 1 is the id value; for example, 'Hi <media id="a"> there' yields text
        // 'Hi ', media 'a', text ' there'.
        Pattern mediaTagPattern = Pattern.compile("<media (?:[^>]* )?id=\"([^\"]*)\"[^>]*>");
        Matcher matcher = mediaTagPattern.matcher(description);

        int lastFoundTagEnd = 0;

        while (matcher.find()) {
            // Text is added only when there is a gap, so adjacent tags or a tag at position 0
            // produce no empty text segments.
            if (matcher.start() > lastFoundTagEnd) {
                MediaSegment preTagSegment = new MediaSegment(2, description.substring(lastFoundTagEnd, matcher.start()));
                segments.add(preTagSegment);
            }
            lastFoundTagEnd = matcher.end();

            MediaSegment mediaSegment = new MediaSegment(1, matcher.group(1));
            segments.add(mediaSegment);
        }

        // Adds the text after the last tag, or the whole string when no tag matched; an empty
        // description yields an empty list.
        if (lastFoundTagEnd < description.length()) {
            MediaSegment textSegment = new MediaSegment(2, description.substring(lastFoundTagEnd, description.length()));
            segments.add(textSegment);
        }

        return segments;
    }

    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input hashes according to
            // that charset.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i=0; i<messageDigest.length; i++) {
                // Masking maps the signed byte to 0..255, so byte -1 prints as ff rather than a
                // sign-extended value; each byte gives two lowercase hex digits, 32 characters in
                // all.
                hexString.append(String.format("%02x", 0xFF & messageDigest[i]));
            }

            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {}

        // Reached only when MD5 is unavailable, and callers then get an empty string.
        return "";
    }

    public static com.google.gson.JsonElement parseJsonElement(JsonReader reader) {
        boolean isEmpty = true;
        try {
            // peek throws EOFException on input with no tokens before isEmpty is cleared, which
            // separates an empty document from one that ends mid-value.
            reader.peek();
            isEmpty = false;
            return TypeAdapters.JSON_ELEMENT.read(reader);
        } catch (EOFException e) {
            // An empty document yields the null element; a truncated one is an error
            if (!isEmpty) {
                throw new com.google.gson.JsonSyntaxException(e);
            }
            return com.google.gson.JsonNull.INSTANCE;
        } catch (com.google.gson.stream.MalformedJsonException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        } catch (IOException e) {
            throw new JsonIOException(e);
        } catch (NumberFormatException e) {
            throw new com.google.gson.JsonSyntaxException(e);
        }
    }

    /**
     * This method and openConnection pass ApiClient's trailing boolean as true, so callers cannot
     * choose it.
     */
    public static <T> T fetchJson(String url, ApiClient.HttpMethod method, String oauthToken, Class<T> cls) throws ResponseException {
        return ApiClient.fetchJsonCaching(url, method, oauthToken, cls, true);
    }

    public static HttpsURLConnection openConnection(String url, ApiClient.HttpMethod method, HashMap<String, String> additionalHeaders, String bodyText) throws IOException {
        return ApiClient.openConnection(url, method, additionalHeaders, bodyText, true);
    }

    public static void writeJsonElement(com.google.gson.JsonElement jsonElement, com.google.gson.stream.JsonWriter writer) throws IOException {
        TypeAdapters.JSON_ELEMENT.write(writer, jsonElement);
    }

    @SuppressLint("SimpleDateFormat")
    public static int daysFromNow(String secondDateStr) {
        int daysRemaining = 0;

        Calendar currentDate = Calendar.getInstance();
        Calendar secondDate = Calendar.getInstance();
        try {
            secondDate.setTime(GlobalState.parseDate(secondDateStr));

            // The second date needs to be after the current date to get the difference
            if (secondDate.after(currentDate)) {
                // Integer division truncates before rounding, so a date 36 hours ahead gives 1;
                // past or unparseable dates leave 0.
                daysRemaining = Math.round((secondDate.getTimeInMillis() - currentDate.getTimeInMillis()) / 1000 / 60 / 60 / 24);
            }
        } catch (ParseException e) {}
        return daysRemaining;

    }

}
