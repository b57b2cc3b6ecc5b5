/*
 * Stand-in for the app's sync and file server (see SyncServer). Not part of the phone app: plain
 * Java SE, run on the development machine.
 *
 * Visitors' comments reach the real server from the web; this is the stand-in's own small form for
 * them. GET /comments lists the users' uploaded items (class 113) and the comments so far; POST
 * /comments (item, author, text) stores the comment as a thread (class 1362) and a message (class
 * 1363) for the item's owner, which the owner's devices get with their next changelog.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class SyncServerWeb implements HttpHandler {

    private final SyncServerStore store;

    SyncServerWeb(SyncServerStore store) {
        this.store = store;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod().toUpperCase();
            if (path.equals("/") && method.equals("GET")) {
                ex.getResponseHeaders().set("Location", "/comments");
                SyncServer.send(ex, 303, "text/plain", utf8("see /comments\n"));
            } else if (path.equals("/comments") && method.equals("GET")) {
                page(ex, 200, null);
            } else if (path.equals("/comments") && method.equals("POST")) {
                Map<String, String> form = parseForm(new String(SyncServer.readAll(ex.getRequestBody()), "UTF-8"));
                String message;
                int code = 200;
                try {
                    String[] item = value(form, "item").split(":");
                    String error = item.length != 2 ? "choose an item"
                            : store.addComment(Long.parseLong(item[0]), Long.parseLong(item[1]), value(form, "author"), value(form, "text"));
                    message = error == null ? "Comment stored; it reaches the phone with its next sync." : "Not stored: " + error + ".";
                    code = error == null ? 200 : 400;
                } catch (NumberFormatException e) {
                    message = "Not stored: choose an item.";
                    code = 400;
                }
                page(ex, code, message);
            } else {
                SyncServer.send(ex, 404, "text/plain", utf8("not found\n"));
            }
        } finally {
            ex.close();
        }
    }

    private void page(HttpExchange ex, int code, String message) throws IOException {
        StringBuilder h = new StringBuilder();
        h.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Visitors' comments</title></head><body>\n");
        h.append("<h1>Visitors' comments</h1>\n");
        if (message != null) {
            h.append("<p><strong>").append(esc(message)).append("</strong></p>\n");
        }
        List<SyncServerStore.ItemInfo> items = store.items();
        if (items.isEmpty()) {
            h.append("<p>No uploaded items yet.</p>\n");
        } else {
            h.append("<form method=\"post\" action=\"/comments\" accept-charset=\"UTF-8\">\n<p>Item:<br>\n");
            for (SyncServerStore.ItemInfo i : items) {
                String id = i.userId + ":" + i.objectId;
                h.append("<label><input type=\"radio\" name=\"item\" value=\"").append(id).append("\"> ")
                        .append(esc(i.username)).append(": ").append(esc(i.title.length() > 0 ? i.title : "(no title)"))
                        .append(" &mdash; ").append(esc(i.fileName)).append(" (")
                        .append(i.held).append(" of ").append(i.size).append(" bytes)</label><br>\n");
            }
            h.append("</p>\n<p><label>Your name: <input name=\"author\" size=\"30\"></label></p>\n");
            h.append("<p><label>Comment:<br><textarea name=\"text\" rows=\"4\" cols=\"50\"></textarea></label></p>\n");
            h.append("<p><input type=\"submit\" value=\"Post comment\"></p>\n</form>\n");
        }
        List<SyncServerStore.ThreadInfo> threads = store.threads();
        if (!threads.isEmpty()) {
            h.append("<h2>Comments so far</h2>\n");
            for (SyncServerStore.ThreadInfo t : threads) {
                h.append("<h3>").append(esc(t.visitor)).append(" on ").append(esc(t.username)).append("'s ")
                        .append(esc(t.itemTitle.length() > 0 ? t.itemTitle : "item")).append("</h3>\n<ul>\n");
                for (String[] m : t.messages) {
                    h.append("<li><em>").append(esc(m[0])).append("</em> (").append(esc(new Date(Long.parseLong(m[2])).toString()))
                            .append("): ").append(esc(m[1])).append("</li>\n");
                }
                h.append("</ul>\n");
            }
        }
        h.append("</body></html>\n");
        SyncServer.send(ex, code, "text/html; charset=UTF-8", utf8(h.toString()));
    }

    private static String value(Map<String, String> form, String name) {
        String v = form.get(name);
        return v == null ? "" : v;
    }

    static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        String[] pairs = body.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"), URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '&': b.append("&amp;"); break;
                case '"': b.append("&quot;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static byte[] utf8(String s) throws IOException {
        return s.getBytes("UTF-8");
    }
}
