package com.norvenia.photolab;

import com.facebook.Request;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The Facebook SDK opens every connection in chunked streaming mode, which Android's
 * HttpURLConnection ignores for a GET but the JVM's refuses (ProtocolException). In the test JVM
 * its connections are opened as on Android: the same headers, no chunked mode. SocialFacebookTest
 * names it in its @Config.
 */
@Implements(Request.class)
public class FacebookSdkConnections {

    @Implementation
    protected static HttpURLConnection createConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestProperty("User-Agent", ReflectionHelpers.callStaticMethod(Request.class, "getUserAgent"));
        connection.setRequestProperty("Accept-Language", Locale.getDefault().toString());
        return connection;
    }
}
