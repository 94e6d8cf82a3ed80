/*
 * Api's error mapping, against a tiny local HTTP server giving the replies the stub never gives:
 * a non-JSON error with its status and a Retry-After capped at a minute, a 401 without JSON with
 * its fixed message and default delay, a JSON error keeping the server's message and body (with an
 * HTTP-date Retry-After falling back to five seconds), and a 200 whose success is false.
 */
package fr.ixtedor.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test public void nonJsonErrorKeepsItsStatusAndCapsRetryAfter() throws Exception {
        Api.ApiException e = failure(503, "<html>busy</html>", "120");
        assertEquals(503, e.code);
        assertNull(e.body);
        assertEquals(S.t(R.string.s_reponse_inattendue_du_serveur_http) + "503)", e.getMessage());
        assertEquals(60, e.retryAfter);
    }

    @Test public void unauthorizedWithoutJsonHasTheFixedMessageAndDefaultDelay() throws Exception {
        Api.ApiException e = failure(401, "denied", "30");
        assertEquals(401, e.code);
        assertEquals(S.t(R.string.s_acces_refuse_par_le_serveur), e.getMessage());
        assertEquals(5, e.retryAfter);
    }

    @Test public void jsonErrorKeepsTheServerMessageAndBody() throws Exception {
        Api.ApiException e = failure(409, "{\"success\":false,\"message\":\"Envoi incomplet.\",\"received\":10}",
                "Wed, 21 Oct 2026 07:28:00 GMT");
        assertEquals(409, e.code);
        assertEquals("Envoi incomplet.", e.getMessage());
        assertEquals(10, e.body.optLong("received"));
        assertEquals(5, e.retryAfter);
    }

    @Test public void successFalseOn200IsAnError() throws Exception {
        Api.ApiException e = failure(200, "{\"success\":false}", null);
        assertEquals(200, e.code);
        assertEquals(S.t(R.string.s_erreur_http) + 200, e.getMessage());
    }

    /** L'exception levée par un ping auquel le serveur répond ainsi. */
    private static Api.ApiException failure(int status, String body, String retryAfter) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            if (retryAfter != null) x.getResponseHeaders().set("Retry-After", retryAfter);
            x.sendResponseHeaders(status, b.length);
            try (OutputStream o = x.getResponseBody()) { o.write(b); }
        });
        s.start();
        try {
            new Api("http://127.0.0.1:" + s.getAddress().getPort() + "/", "pbm_test", null, null).ping();
            throw new AssertionError("no ApiException");
        } catch (Api.ApiException e) {
            return e;
        } finally {
            s.stop(0);
        }
    }
}
