/*
 * Stand-in for the app's server: the three POST endpoints the app calls, answered from
 * data.json beside this file, with arrivals worked out from each service's timetable and the
 * Singapore time. Run from the project's root: java stubs/server/SinBusServer.java [port]
 * The port defaults to 8765, the one in the server_url string resource.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.Function;

public class SinBusServer {
    static final ZoneId SG = ZoneId.of("Asia/Singapore");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
    static Map<String, Object> data;

    static class Failure extends RuntimeException {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path file = dataFile();
        data = map(new Json(Files.readString(file)).value());
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route(server, "/rest/sinbus/busstop/version", body -> Map.of(
                "bus_stop_version", data.get("bus_stop_version"),
                "bus_stop_update_pw", data.get("bus_stop_update_pw")));
        route(server, "/rest/sinbus/busstop/download", body -> {
            if (!data.get("bus_stop_update_pw").equals(body.get("bus_stop_update_pw"))) {
                throw new Failure(403, "wrong bus_stop_update_pw");
            }
            return data.get("stops");
        });
        route(server, "/rest/sinbus/bussvc", body -> services(String.valueOf(body.get("BusStopCode"))));
        server.start();
        System.out.println("SinBusServer listening on http://127.0.0.1:" + port + " with " + file);
    }

    /** data.json from the working directory, or beside this source file. */
    static Path dataFile() {
        List<Path> tries = new ArrayList<>(List.of(Path.of("stubs/server/data.json")));
        for (String arg : ProcessHandle.current().info().arguments().orElse(new String[0])) {
            if (arg.endsWith("SinBusServer.java")) tries.add(Path.of(arg).toAbsolutePath().resolveSibling("data.json"));
        }
        return tries.stream().filter(Files::isRegularFile).findFirst()
                .orElseThrow(() -> new IllegalStateException("data.json not found in " + tries));
    }

    /** Answers POSTs to path with the handler's result as JSON, or an error status. */
    static void route(HttpServer server, String path, Function<Map<String, Object>, Object> handler) {
        server.createContext(path, exchange -> {
            int code = 200;
            String text;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new Failure(405, "POST only");
                String in = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                text = Json.write(handler.apply(map(in.isBlank() ? Map.of() : new Json(in).value())));
            } catch (RuntimeException e) { // a body that is not a JSON object is a 400 too
                code = e instanceof Failure ? ((Failure) e).code : 400;
                text = "{\"error\":" + Json.write(String.valueOf(e.getMessage())) + "}";
            }
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** One entry per service calling at the stop, with its next three arrivals there. */
    static List<Object> services(String stopCode) {
        ZonedDateTime now = ZonedDateTime.now(SG);
        List<Object> out = new ArrayList<>();
        for (Object svc : list(data.get("services"))) {
            List<Object> route = list(map(svc).get("route"));
            for (int i = 0; i < route.size(); i++) {
                if (stopCode.equals(list(route.get(i)).get(0))) {
                    out.add(arrivals(map(svc), route, i, now));
                    break;
                }
            }
        }
        return out;
    }

    static Map<String, Object> arrivals(Map<String, Object> svc, List<Object> route, int at, ZonedDateTime now) {
        LocalTime first = LocalTime.parse((String) svc.get("first"));
        LocalTime last = LocalTime.parse((String) svc.get("last"));
        int headway = num(svc.get("headway"));
        int offset = num(list(route.get(at)).get(1));
        int wabEvery = num(svc.get("wabEvery"));
        var times = new ArrayList<ZonedDateTime>();
        var wab = new ArrayList<Boolean>();
        boolean running = false;
        // In operation from the first bus leaving the terminal until the last one reaches this
        // stop; a service day runs past midnight when last is before first.
        for (int day = -1; day <= 0; day++) {
            ZonedDateTime start = now.toLocalDate().plusDays(day).atTime(first).atZone(SG);
            ZonedDateTime end = now.toLocalDate().plusDays(day).atTime(last).atZone(SG).plusMinutes(offset);
            if (!last.isAfter(first)) end = end.plusDays(1);
            if (now.isBefore(start) || now.isAfter(end)) continue;
            running = true;
            for (int n = 0; times.size() < 3; n++) {
                ZonedDateTime t = start.plusMinutes(offset + (long) n * headway);
                if (t.isAfter(end)) break;
                if (t.isBefore(now)) continue;
                times.add(t);
                // Every wabEvery-th departure of the day is wheelchair accessible (0: none).
                wab.add(wabEvery > 0 && n % wabEvery == 0);
            }
        }
        // The bus is shown at the stop before this one, or at "0","0" when this is the first.
        Map<String, Object> where = Map.of("Latitude", "0", "Longitude", "0");
        for (Object stop : list(data.get("stops"))) {
            if (at > 0 && map(stop).get("BusStopCode").equals(list(route.get(at - 1)).get(0))) where = map(stop);
        }
        var out = new LinkedHashMap<String, Object>(Map.of("ServiceNo", svc.get("ServiceNo"),
                "Status", running ? "In Operation" : "Not In Operation"));
        String[] keys = {"NextBus", "SubsequentBus", "SubsequentBus3"};
        for (int k = 0; k < keys.length; k++) {
            boolean bus = k < times.size();
            out.put(keys[k], Map.of("EstimatedArrival", bus ? ISO.format(times.get(k)) : "",
                    "Latitude", bus ? where.get("Latitude") : "", "Longitude", bus ? where.get("Longitude") : "",
                    "Load", bus ? load(svc, times.get(k).getHour()) : "", "Feature", bus && wab.get(k) ? "WAB" : ""));
        }
        return out;
    }

    /** The load of the last band starting at or before the hour. */
    static String load(Map<String, Object> svc, int hour) {
        String load = "";
        for (Object band : list(svc.get("load"))) {
            if (num(list(band).get(0)) <= hour) load = (String) list(band).get(1);
        }
        return load;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) { return (Map<String, Object>) o; }
    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) { return (List<Object>) o; }

    static int num(Object o) { return ((Number) o).intValue(); }

    /** A small JSON reader (objects, arrays, strings, numbers, true/false/null) and writer. */
    static class Json {
        final String s;
        int p;

        Json(String s) { this.s = s; }

        Object value() {
            Object v = next();
            if (skip() < s.length()) throw new Failure(400, "extra text at " + p);
            return v;
        }

        int skip() {
            while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++;
            return p;
        }

        boolean eat(char c) {
            if (skip() < s.length() && s.charAt(p) == c) { p++; return true; }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw new Failure(400, "expected " + c + " at " + p);
        }

        Object next() {
            if (eat('{')) {
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    String key = string();
                    expect(':');
                    m.put(key, next());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (eat('[')) {
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do l.add(next()); while (eat(','));
                expect(']');
                return l;
            }
            if (p < s.length() && s.charAt(p) == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, p)) {
                    p += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = p;
            while (p < s.length() && "+-.eE0123456789".indexOf(s.charAt(p)) >= 0) p++;
            String n = s.substring(start, p); // a bad number throws: 400
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (p < s.length() && s.charAt(p) != '"') {
                char c = s.charAt(p++);
                if (c == '\\' && p < s.length()) {
                    c = s.charAt(p++);
                    if (c == 'u') c = (char) Integer.parseInt(s.substring(p, p += 4), 16);
                    else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                }
                b.append(c);
            }
            expect('"');
            return b.toString();
        }

        static String write(Object o) {
            if (o == null || o instanceof Number || o instanceof Boolean) return String.valueOf(o);
            if (o instanceof Map || o instanceof List) {
                StringJoiner j = o instanceof Map ? new StringJoiner(",", "{", "}") : new StringJoiner(",", "[", "]");
                if (o instanceof Map) ((Map<?, ?>) o).forEach((k, v) -> j.add(write(String.valueOf(k)) + ":" + write(v)));
                else ((List<?>) o).forEach(v -> j.add(write(v)));
                return j.toString();
            }
            StringBuilder b = new StringBuilder("\"");
            for (char c : o.toString().toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : "" + c);
            }
            return b.append('"').toString();
        }
    }
}
