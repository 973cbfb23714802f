// Stand-in for the app's backend: the HTTP side (POST /api/<method>, GET /images/<file>) and the dispatch.
package fr.valvitia.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-memory backend answering the app's SFWebServices calls: form parameters under the Java
 * parameter names, the user identified by "Authorization: Bearer <token>", JSON object answers and
 * {"errors":[name]} with a 4xx status on failure.
 */
public final class StubServer
{
    /** A failed call: its status and the string resource name sent in "errors". */
    static final class Fail extends RuntimeException
    {
        final int status;

        Fail(int status, String name)
        {
            super(name, null, false, false);
            this.status = status;
        }
    }

    /** One call: its parameters, raw body and current user. */
    static final class Req
    {
        final Map<String, String> params = new HashMap<>();
        final byte[] raw;
        Store.User me;

        Req(byte[] raw, boolean form)
        {
            this.raw = raw;
            if (form && raw.length > 0)
            {
                for (String pair : new String(raw, StandardCharsets.UTF_8).split("&"))
                {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                    {
                        params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                    }
                }
            }
        }

        /** The parameter, or null when absent. */
        String s(String name)
        {
            return params.get(name);
        }

        /** The parameter trimmed, "" when absent. */
        String text(String name)
        {
            String value = params.get(name);
            return value == null ? "" : value.trim();
        }

        long l(String name)
        {
            try
            {
                return Long.parseLong(text(name));
            }
            catch (NumberFormatException e)
            {
                return (long) d(name);
            }
        }

        int i(String name)
        {
            return (int) l(name);
        }

        double d(String name)
        {
            try
            {
                return Double.parseDouble(text(name));
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
    }

    interface Handler
    {
        JSONObject run(Req r) throws JSONException;
    }

    private static final Map<String, Handler> METHODS = new HashMap<>();
    private static final Set<String> PUBLIC = Set.of("userLogin", "userRegister", "resetPassword");
    private static final Set<String> CREATED = Set.of("userRegister", "createTeam");
    private static final Set<String> UPLOADS = Set.of("editProfilImg", "editPhotoTeam");
    /** One-shot answers set by a test: method -> {status, body}. */
    private static final Map<String, Object[]> NEXT = new HashMap<>();
    private static HttpServer server;
    private static ExecutorService pool;

    static
    {
        METHODS.put("userLogin", Accounts::userLogin);
        METHODS.put("userRegister", Accounts::userRegister);
        METHODS.put("resetPassword", Accounts::resetPassword);
        METHODS.put("editPassword", Accounts::editPassword);
        METHODS.put("getUserInfo", Accounts::getUserInfo);
        METHODS.put("editLatitudeLongitude", Accounts::editLatitudeLongitude);
        METHODS.put("editProfilImg", Accounts::editProfilImg);
        METHODS.put("editProfil", Accounts::editProfil);
        METHODS.put("deleteUser", Accounts::deleteUser);
        METHODS.put("searchUser", Accounts::searchUser);
        METHODS.put("searchUserDistance", Accounts::searchUserDistance);
        METHODS.put("report", Accounts::report);
        METHODS.put("getAllTeamsWithPage", Teams::getAllTeamsWithPage);
        METHODS.put("searchTeam", Teams::searchTeam);
        METHODS.put("getTeam", Teams::getTeam);
        METHODS.put("createTeam", Teams::createTeam);
        METHODS.put("editTeam", Teams::editTeam);
        METHODS.put("deleteTeam", Teams::deleteTeam);
        METHODS.put("editPhotoTeam", Teams::editPhotoTeam);
        METHODS.put("candidateTeam", Teams::candidateTeam);
        METHODS.put("cancelCandidateTeam", Teams::cancelCandidateTeam);
        METHODS.put("acceptUserTeam", Teams::acceptUserTeam);
        METHODS.put("deleteUserTeam", Teams::deleteUserTeam);
        METHODS.put("inviteUserTeam", Teams::inviteUserTeam);
        METHODS.put("teamAnswer", Teams::teamAnswer);
        METHODS.put("removeUserTeam", Teams::removeUserTeam);
        METHODS.put("changeCaptain", Teams::changeCaptain);
        METHODS.put("quitTeam", Teams::quitTeam);
        METHODS.put("addEventMatchDate", Events::addEventMatchDate);
        METHODS.put("addEventTournoiDate", Events::addEventTournoiDate);
        METHODS.put("addEventDefi", Events::addEventDefi);
        METHODS.put("editEvent", Events::editEvent);
        METHODS.put("deleteEvent", Events::deleteEvent);
        METHODS.put("getEvent", Events::getEvent);
        METHODS.put("particpateEvent", Events::particpateEvent);
        METHODS.put("particpateEventTournoi", Events::particpateEventTournoi);
        METHODS.put("getMyEvents", Events::getMyEvents);
        METHODS.put("geEventsParticipate", Events::geEventsParticipate);
        METHODS.put("getEventsAround", Events::getEventsAround);
        METHODS.put("defiReponse", Events::defiReponse);
        METHODS.put("addScore", Events::addScore);
        METHODS.put("getNote", Events::getNote);
        METHODS.put("addNote", Events::addNote);
        METHODS.put("getMessagesForEvent", Events::getMessagesForEvent);
        METHODS.put("getMessagesForTeam", Events::getMessagesForTeam);
        METHODS.put("addMessage", Events::addMessage);
        METHODS.put("addMessageTeam", Events::addMessageTeam);
        METHODS.put("getNotifs", Events::getNotifs);
    }

    /** Starts the server on 127.0.0.1:port; does nothing when it already runs. */
    public static synchronized void start(int port)
    {
        if (server != null)
        {
            return;
        }
        try
        {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4);
        server.setExecutor(pool);
        server.createContext("/", StubServer::exchange);
        server.start();
    }

    public static synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    /** Empties all data. */
    public static synchronized void reset()
    {
        synchronized (Store.class)
        {
            Store.clear();
        }
        NEXT.clear();
    }

    /** The next call of that method gets this status and raw body instead of its handler's answer (for tests). */
    public static synchronized void answerNext(String method, int status, String body)
    {
        NEXT.put(method, new Object[] {status, body});
    }

    public static void main(String[] args)
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        start(port);
        System.out.println("Serveur de test sur http://127.0.0.1:" + port);
    }

    private static void exchange(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] out = null;
        int status = 200;
        if (path.startsWith("/images/"))
        {
            synchronized (Store.class)
            {
                out = Store.images.get(path.substring("/images/".length()));
            }
        }
        if (out != null)
        {
            ex.getResponseHeaders().set("Content-Type", out.length > 1 && out[0] == (byte) 0x89 ? "image/png" : "image/jpeg");
        }
        else
        {
            Object answer;
            String method = path.startsWith("/api/") ? path.substring("/api/".length()) : "";
            Object[] next;
            synchronized (StubServer.class)
            {
                next = NEXT.remove(method);
            }
            try
            {
                answer = next != null ? next[1] : call(method, body, ex.getRequestHeaders().getFirst("Authorization"));
                status = next != null ? (Integer) next[0] : CREATED.contains(method) ? 201 : 200;
            }
            catch (Fail f)
            {
                status = f.status;
                answer = errors(f.getMessage());
            }
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            out = answer.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody())
        {
            os.write(out);
        }
    }

    private static JSONObject call(String method, byte[] body, String authorization)
    {
        Handler handler = METHODS.get(method);
        if (handler == null)
        {
            throw new Fail(404, Store.GENERIC);
        }
        Req r = new Req(body, !UPLOADS.contains(method));
        synchronized (Store.class)
        {
            if (!PUBLIC.contains(method))
            {
                Long id = authorization == null ? null : Store.tokens.get(authorization.replaceFirst("^Bearer\\s+", "").trim());
                r.me = id == null ? null : Store.users.get(id);
                if (r.me == null)
                {
                    throw new Fail(401, Store.FORBIDDEN);
                }
            }
            try
            {
                return handler.run(r);
            }
            catch (Fail f)
            {
                throw f;
            }
            catch (JSONException | RuntimeException e)
            {
                e.printStackTrace();
                throw new Fail(500, Store.GENERIC);
            }
        }
    }

    private static JSONObject errors(String name)
    {
        JSONObject o = new JSONObject();
        try
        {
            o.put("errors", new JSONArray().put(name));
        }
        catch (JSONException e)
        {
            throw new IllegalStateException(e);
        }
        return o;
    }
}
