/*
 * Answers every host from one handler and never looks at the API keys or client IDs that the
 * data.go.kr, OpenWeather, WAQI and Naver services require with each request. Any key, or none at
 * all, gets the same reply.
 */
package stubserver;

import com.sun.net.httpserver.*;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.net.ssl.*;

/**
 * Stands in for the public web services the app reads: the Korea Meteorological Administration
 * (www.weather.go.kr, www.kma.go.kr, newsky2.kma.go.kr), data.go.kr's earthquake service
 * (apis.data.go.kr), AirKorea (m.airkorea.or.kr on ports 80 and 9000, www.airkorea.or.kr,
 * openapi.airkorea.or.kr), the Ministry of Environment (me.go.kr), WAQI (api.waqi.info), OpenWeather
 * (api.openweathermap.org), Naver's reverse geocoder (naveropenapi.apigw.ntruss.com) and windy.com.
 * It listens on 127.0.0.1 ports 80, 443 (TLS) and 9000 and answers by Host, path and query with the
 * shapes the app's parsers read, computed from the request (area code, station, coordinates, dates),
 * the clock and stubs/server/stubdata.txt. A path, area or station it does not know gets 404.
 * Run alone from the project root (root for ports 80/443):
 * {@code java -cp target/test-classes stubserver.StubServer [keystore]}.
 */
public class StubServer {

    static class Pt { double lat, lon; }
    /** Observation station: yearly mean daily min/max, humidity, wind and a day pattern of sky and rain chance. */
    static class Stn extends Pt { String name, sido; double tmin, tmax, hum, wind; int dir; boolean nat; String[] sky; int[] pop; }
    static class Place extends Pt { String code, sido, gu, dong, umd; Stn s; }
    static class Mtn extends Pt { String code, name; double h; Stn s; }
    /** AirKorea station; v = PM10, PM2.5, O3, NO2, CO, SO2 at the daily mean. */
    static class Air extends Pt { String code, shortSido, sido, name, region, city; double[] v = new double[6]; }

    static final Map<String, Stn> STN = new LinkedHashMap<>();
    static final List<Place> PLACES = new ArrayList<>();
    static final List<Mtn> MTN = new ArrayList<>();
    static final List<Air> AIR = new ArrayList<>();
    static final Map<String, String[]> REG = new LinkedHashMap<>();
    static final List<String[]> BUOY = new ArrayList<>(), TYP = new ArrayList<>(), EQK = new ArrayList<>();
    static final String[] DIRS = {"북", "북동", "동", "남동", "남", "남서", "서", "북서"};
    static final String[] POLL = {"미세먼지", "초미세먼지", "오존", "이산화질소", "일산화탄소", "아황산가스"};
    static final String[][] GROUPS = {{"서울", "인천", "경기북부", "경기남부"}, {"강원영서", "강원영동"},
            {"대전", "세종", "충북", "충남"}, {"광주", "전북", "전남"}, {"부산", "대구", "울산", "경북", "경남"}, {"제주"}};
    static final Pattern IMG = Pattern.compile("^/(repositary/image/(rdr|sat|dust|typ|eqk)/|FileService/img/|img/icons7/)[^?]*?(\\d+)(\\.thn)?\\.png$");

    public static void main(String[] args) throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));  // the real services answer in Korean time
        load(System.getProperty("stub.data", "stubs/server/stubdata.txt"));
        char[] pw = "stubserver".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/stub-server.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : Arrays.asList(HttpServer.create(new InetSocketAddress(lo, 80), 64),
                HttpServer.create(new InetSocketAddress(lo, 9000), 64), https)) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newFixedThreadPool(8));
            s.start();
        }
        System.out.println("stub server up on 127.0.0.1:80, 443, 9000 with " + PLACES.size() + " places");
    }

    static Process child;

    /**
     * Makes sure the server runs: when port 443 answers with a certificate this JVM trusts it does
     * nothing; otherwise it starts the server as a separate JVM (an in-process TLS server under
     * Robolectric's Conscrypt resets handshakes) with this JVM's trust store as its key store, waits
     * until it answers and stops it when this JVM exits. While another checkout's server (another
     * certificate) holds the port, it waits for up to ten minutes.
     */
    public static synchronized void ensureRunning() {
        try {
            for (long end = System.currentTimeMillis() + 600_000; !trusted(); Thread.sleep(200)) {
                if (System.currentTimeMillis() > end) throw new IllegalStateException("port 443 holds a server whose certificate is not trusted");
                if (open() || child != null && child.isAlive()) continue;
                String store = System.getProperty("javax.net.ssl.trustStore", "target/stub-server.p12");
                new File("target").mkdirs();
                child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-Djava.awt.headless=true",
                        "-cp", System.getProperty("java.class.path"), StubServer.class.getName(), new File(store).getAbsolutePath())
                        .redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
                Runtime.getRuntime().addShutdownHook(new Thread(child::destroy));
            }
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean open() {
        try (Socket s = new Socket("127.0.0.1", 443)) { return true; } catch (IOException e) { return false; }
    }

    static boolean trusted() {
        try (SSLSocket s = (SSLSocket) SSLSocketFactory.getDefault().createSocket("127.0.0.1", 443)) {
            s.startHandshake();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- data

    static void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] r = line.trim().split("\\s+");
            for (int i = 0; i < r.length; i++) r[i] = r[i].replace('_', ' ');
            switch (r[0]) {
                case "stn":
                    Stn s = pt(new Stn(), r, 3);
                    s.name = r[1]; s.sido = r[2]; s.tmin = d(r[5]); s.tmax = d(r[6]); s.hum = d(r[7]);
                    s.wind = d(r[8]); s.dir = Integer.parseInt(r[9]); s.nat = "1".equals(r[10]);
                    s.sky = new String[r.length - 11]; s.pop = new int[s.sky.length];
                    for (int i = 0; i < s.sky.length; i++) {
                        s.sky[i] = r[11 + i].split(":")[0];
                        s.pop[i] = Integer.parseInt(r[11 + i].split(":")[1]);
                    }
                    STN.put(s.name, s);
                    break;
                case "dong":
                    Place p = pt(new Place(), r, 8);
                    p.code = r[1]; p.sido = r[2]; p.gu = r[3]; p.dong = r[4]; p.s = STN.get(r[5]); p.umd = r[7];
                    PLACES.add(p);
                    break;
                case "mtn":
                    Mtn m = pt(new Mtn(), r, 3);
                    m.code = r[1]; m.name = r[2]; m.h = d(r[5]); m.s = STN.get(r[6]);
                    MTN.add(m);
                    break;
                case "air":
                    Air a = pt(new Air(), r, 7);
                    a.code = r[1]; a.shortSido = r[2]; a.sido = r[3]; a.name = r[4]; a.region = r[5]; a.city = r[6];
                    for (int i = 0; i < 6; i++) a.v[i] = d(r[9 + i]);
                    AIR.add(a);
                    break;
                case "reg": REG.put(r[1], Arrays.copyOfRange(r, 2, r.length)); break;
                case "buoy": BUOY.add(r); break;
                case "typ": TYP.add(r); break;
                case "eqk": EQK.add(r); break;
                default:
            }
        }
    }

    static <T extends Pt> T pt(T t, String[] r, int i) { t.lat = d(r[i]); t.lon = d(r[i + 1]); return t; }

    static double d(String s) { return Double.parseDouble(s); }

    static double km(Pt a, double lat, double lon) {
        return Math.hypot((a.lon - lon) * 111.32 * Math.cos(Math.toRadians(lat)), (a.lat - lat) * 110.95);
    }

    static <T extends Pt> T near(Collection<T> all, double lat, double lon, double maxKm) {
        T best = null;
        for (T t : all) if (km(t, lat, lon) <= maxKm && (best == null || km(t, lat, lon) < km(best, lat, lon))) best = t;
        return best;
    }

    // ---------------------------------------------------------------- weather model

    static int idx(LocalDate d, int n) { return (int) Math.floorMod(d.toEpochDay(), (long) n); }

    /** Seasonal swing of the daily temperatures: warmest in late July, coldest in late January. */
    static double season(LocalDate d) { return 13 * Math.cos(2 * Math.PI * (d.getDayOfYear() - 205) / 365.25); }

    static boolean wet(String sky) { return sky.contains("비") || sky.contains("눈") || sky.contains("소나기"); }

    static String daySky(Stn s, LocalDate d) {
        String k = s.sky[idx(d, s.sky.length)];
        return wet(k) && s.tmax + season(d) < 5 ? "눈" : k;
    }

    /** The day's min and max: clear days warmer, wet days cooler with a narrower range. */
    static double[] range(Stn s, LocalDate d) {
        String k = daySky(s, d);
        double sh = season(d) + (wet(k) ? -3 : k.equals("흐림") ? -1 : k.contains("많음") ? 0 : 1);
        return new double[]{s.tmin + sh + (wet(k) ? 2 : 0), s.tmax + sh};
    }

    /** 0 at 5 h (coolest) rising to 1 at 15 h (warmest), then falling through the night. */
    static double phase(LocalDateTime t) {
        double h = t.getHour() + t.getMinute() / 60.0;
        return h >= 5 && h <= 15 ? (1 - Math.cos(Math.PI * (h - 5) / 10)) / 2 : (1 + Math.cos(Math.PI * ((h + 9) % 24) / 14)) / 2;
    }

    static double temp(Stn s, LocalDateTime t) {
        double[] r = range(s, t.toLocalDate());
        return r[0] + (r[1] - r[0]) * phase(t);
    }

    /** The rain or snow of a wet day falls from 9 to 20 h; the rest of that day is overcast. */
    static String sky(Stn s, LocalDateTime t) {
        String k = daySky(s, t.toLocalDate());
        return wet(k) && (t.getHour() < 9 || t.getHour() > 20) ? "흐림" : k;
    }

    static int pop(Stn s, LocalDateTime t) {
        int p = s.pop[idx(t.toLocalDate(), s.pop.length)];
        return wet(daySky(s, t.toLocalDate())) && !wet(sky(s, t)) ? Math.max(0, p - 30) : p;
    }

    /** Hourly rain (mm) or snow (cm). */
    static int rain(Stn s, LocalDateTime t) { return wet(sky(s, t)) ? Math.max(1, pop(s, t) / 20) : 0; }

    static String rainText(Stn s, LocalDateTime t) {
        return rain(s, t) == 0 ? "-" : rain(s, t) + (sky(s, t).equals("눈") ? "cm" : "mm");
    }

    static int rainSoFar(Stn s, LocalDateTime t) {
        int sum = 0;
        for (LocalDateTime h = t.truncatedTo(ChronoUnit.DAYS); !h.isAfter(t); h = h.plusHours(1)) sum += rain(s, h);
        return sum;
    }

    static int hum(Stn s, LocalDateTime t) {
        return (int) Math.max(10, Math.min(100, Math.round(s.hum + 15 * (1 - phase(t)) - 7 + (wet(sky(s, t)) ? 25 : 0))));
    }

    static double wind(Stn s, LocalDateTime t) { return s.wind * (0.7 + 0.6 * phase(t)); }

    static String dir(int deg) { return DIRS[Math.round(deg / 45f) % 8]; }

    /** KMA wind chill (wind in km/h) at 10 °C or below with wind above 1.3 m/s. */
    static double feels(double t, double w) {
        double v = Math.pow(w * 3.6, 0.16);
        return t <= 10 && w > 1.3 ? 13.12 + 0.6215 * t - 11.37 * v + 0.3965 * v * t : t;
    }

    static String pressure(Stn s, LocalDateTime t) { return d1(1015 - (wet(sky(s, t)) ? 8 : 0) - 2 * phase(t)); }

    static int uv(Stn s, LocalDateTime t) {
        String k = sky(s, t);
        int max = wet(k) ? 1 : k.equals("흐림") ? 3 : k.contains("많음") ? 5 : k.contains("조금") ? 7 : 8;
        int h = t.getHour();
        return h > 6 && h < 19 ? (int) Math.round(max * Math.sin(Math.PI * (h - 6) / 13)) : 0;
    }

    static LocalDateTime hourNow() { return LocalDateTime.now().truncatedTo(ChronoUnit.HOURS); }

    // ---------------------------------------------------------------- air model

    static String grade(String region, LocalDate d) { String[] g = REG.get(region); return g[idx(d, g.length)]; }

    static double gf(String grade) { return "좋음".equals(grade) ? 0.6 : "보통".equals(grade) ? 1 : "나쁨".equals(grade) ? 1.8 : 2.8; }

    /** Pollutant i at time t: the station's mean, scaled by the day's forecast grade and a daily swing. */
    static double air(Air a, int i, LocalDateTime t) {
        double day = gf(grade(a.region, t.toLocalDate())) / gf(grade(a.region, LocalDate.now()));
        return a.v[i] * day * (1 + (i == 2 ? 0.4 : 0.15) * Math.sin(Math.PI * (t.getHour() - 9) / 12));
    }

    static String airText(int i, double v) {
        return i < 2 ? String.valueOf(Math.round(v)) : String.format(Locale.ROOT, i == 4 ? "%.1f" : "%.3f", v);
    }

    static String airGrade(int i, double v) {
        double[] b = i == 0 ? new double[]{30, 80, 150} : new double[]{15, 35, 75};
        return v <= b[0] ? "좋음" : v <= b[1] ? "보통" : v <= b[2] ? "나쁨" : "매우나쁨";
    }

    /** US AQI of a PM2.5 concentration, as WAQI reports it. */
    static int aqi(double c) {
        double[] cs = {0, 12, 35.4, 55.4, 150.4, 250.4, 500.4}, is = {0, 50, 100, 150, 200, 300, 500};
        for (int i = 1; i < cs.length; i++)
            if (c <= cs[i]) return (int) Math.round(is[i - 1] + (is[i] - is[i - 1]) * (c - cs[i - 1]) / (cs[i] - cs[i - 1]));
        return 500;
    }

    /** Approximate TM (central belt) coordinates in metres, as AirKorea's station search uses them. */
    static double[] tm(Pt p) {
        return new double[]{200000 + (p.lon - 127) * 111320 * Math.cos(Math.toRadians(p.lat)), 500000 + (p.lat - 38) * 110950};
    }

    static Air station(String name) {
        for (Air a : AIR) if (a.name.equals(name) || a.code.equals(name)) return a;
        return null;
    }

    // ---------------------------------------------------------------- http

    static class Resp {
        String type, cookie; byte[] body;
        Resp(String type, byte[] body) { this.type = type; this.body = body; }
    }

    static Resp html(CharSequence b) { return text("text/html", "<html><head><meta charset=\"utf-8\"></head><body>" + b + "</body></html>"); }
    static Resp xml(CharSequence b) { return text("text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><header><resultCode>00</resultCode></header>" + b + "</response>"); }
    static Resp json(CharSequence b) { return text("application/json", b.toString()); }
    static Resp text(String type, String b) { return new Resp(type + "; charset=UTF-8", b.getBytes(StandardCharsets.UTF_8)); }

    static void handle(HttpExchange x) throws IOException {
        Resp r;
        try (InputStream in = x.getRequestBody()) {
            while (in.read() >= 0) { /* drain */ }
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            if (raw != null) for (String kv : raw.split("&")) {
                int e = kv.indexOf('=');
                if (e > 0) q.put(kv.substring(0, e), URLDecoder.decode(kv.substring(e + 1), "UTF-8"));
            }
            r = route(host, x.getRequestURI().getPath(), q, x.getRequestMethod());
        } catch (Exception e) {
            e.printStackTrace();
            r = null;
        }
        int status = r == null ? 404 : 200;
        if (r == null) r = text("text/plain", "404 not found");
        x.getResponseHeaders().set("Content-Type", r.type);
        if (r.cookie != null) x.getResponseHeaders().set("Set-Cookie", r.cookie);
        x.sendResponseHeaders(status, r.body.length);
        try (OutputStream o = x.getResponseBody()) { o.write(r.body); }
    }

    static Resp route(String host, String path, Map<String, String> q, String method) throws Exception {
        if (path.endsWith(".png")) return host.matches("www\\.weather\\.go\\.kr|newsky2\\.kma\\.go\\.kr|www\\.windy\\.com") ? image(path) : null;
        switch (host) {
            case "www.weather.go.kr": return kma(path, q);
            case "www.kma.go.kr":
                return path.equals("/weather/warning/status.jsp") ? html("<dl class=\"special_report_list2\"><dt>기상특보</dt><dd>" + warningText() + "</dd></dl>") : null;
            case "newsky2.kma.go.kr": return path.endsWith("/InsightSatelite") ? newsky(q.get("time")) : null;
            case "apis.data.go.kr": return path.equals("/1360000/EqkInfoService/getEqkMsg") ? quakes(q) : null;
            case "m.airkorea.or.kr": return mAirKorea(path, q, method);
            case "www.airkorea.or.kr": return airKorea(path);
            case "openapi.airkorea.or.kr": return openApi(path, q);
            case "me.go.kr": return path.equals("/home/web/main.do") ? meGo() : null;
            case "api.waqi.info": return waqi(path);
            case "api.openweathermap.org": return owm(path, q);
            case "naveropenapi.apigw.ntruss.com": return path.equals("/map-reversegeocode/v2/gc") ? naver(q.get("coords")) : null;
            case "www.windy.com": return windy(path);
            default: return null;
        }
    }

    static String fmt(String pattern, TemporalAccessor t) { return DateTimeFormatter.ofPattern(pattern, Locale.KOREA).format(t); }

    static String d1(double v) { return String.format(Locale.ROOT, "%.1f", v); }

    static long rnd(double v) { return Math.round(v); }

    static String scripts(int n) { return new String(new char[n]).replace("\0", "<script></script>"); }

    // ---------------------------------------------------------------- KMA

    static Resp kma(String path, Map<String, String> q) {
        Place p = null;
        for (Place k : PLACES) if (k.code.equals(q.get(path.startsWith("/w/resources") ? "area" : "code"))) p = k;
        switch (path) {
            case "/w/wnuri-fct2021/main/current-weather.do": return p == null ? null : current(p);
            case "/w/wnuri-fct2021/main/digital-forecast.do": return p == null ? null : digital(p.s);
            case "/process/home/index.midforecast.ajax.jsp": return p == null ? null : mid(p.s);
            case "/w/resources/jsp/life/area_life_new.json.jsp":
                LocalDateTime t = hourNow();
                return p == null ? null : json("{\"data_json\":[{\"KONAME\":\"자외선지수\",\"value0\":\"" + uv(p.s, t) + "\",\"value1\":\"" + uv(p.s, t.plusHours(3)) + "\"}]}");
            case "/w/obs-climate/land/city-obs.do":
                return html("<p class=\"cmp-table-topinfo\">발표 : " + fmt("yyyy.MM.dd.HH:00", hourNow()) + "</p>" + obsTable(hourNow()));
            case "/weather/observation/currentweather.jsp":
                return q.containsKey("tm") ? html(obsTable(LocalDateTime.parse(q.get("tm"), DateTimeFormatter.ofPattern("yyyy.MM.dd.HH:mm")))) : null;
            case "/weather/images/rader_integrate.jsp":
                return html("<script>var imageUrlList = " + frames("/repositary/image/rdr/img/RDR_CMP_WRC_", 20, 10) + ";</script>");
            case "/weather/images/satellite_gk2a.jsp":
                String data = q.get("data");
                return "rgb-true".equals(data) || "rgb-daynight".equals(data)
                        ? html("<script>var imageUrlList = " + frames("/repositary/image/sat/gk2a/KO/gk2a_ami_le1b_" + data + "_ko020lc_", 20, 10) + ";</script>") : null;
            case "/weather/images/satellite_basic03.jsp": return satBasic();
            case "/weather/asiandust/image01.jsp":
                return html(scripts(9) + "<script>var imageUrlList = " + frames("/repositary/image/dust/img/dust_ko_", 12, 60) + ";</script>");
            case "/weather/typoon/image01.jsp": return typhoonImages();
            case "/plus/typ/report.jsp": return typhoonReport(q.get("tIdx"));
            case "/weather/forecast/mountain-forecast.jsp": return mountain(q.get("mountainCode"));
            case "/weather/main-now-weather.jsp": return nationalNow();
            case "/home/index.tab.daily-forecast.jsp": return nationalDaily(Integer.parseInt(q.getOrDefault("tab", "0")));
            case "/w/wnuri-fct2021/weather/warning.do":
                return html("<p class=\"date\">" + fmt("yyyy년 M월 d일 HH:00", hourNow()) + " 발표</p><div class=\"paragraph\">" + warningText() + "</div>");
            default: return null;
        }
    }

    /** S1: current conditions at the dong's station, its air from the nearest AirKorea station. */
    static Resp current(Place p) {
        Stn s = p.s;
        LocalDateTime t = hourNow();
        double tc = temp(s, t), w = wind(s, t), dif = tc - temp(s, t.minusDays(1));
        double[] r = range(s, t.toLocalDate());
        Air a = near(AIR, p.lat, p.lon, 1e9);
        return html("<ul><li><span class=\"wic\">" + sky(s, t) + "</span><span class=\"tmp\">" + d1(tc) + "℃ 최저" + rnd(r[0]) + "℃ 최고"
                + rnd(r[1]) + "℃</span><span class=\"chill\">체감(" + d1(feels(tc, w)) + "℃)</span><span class=\"w-txt\">어제보다 "
                + d1(Math.abs(dif)) + "℃ " + (dif >= 0 ? "높아요" : "낮아요") + "</span></li></ul><ul>" + li("습도", "<b class=\"val\">" + hum(s, t) + " %</b>")
                + li("바람", "<b class=\"val\">" + d1(w) + " m/s</b>") + li("1시간강수량", "<b class=\"val\">" + rain(s, t) + " mm</b>") + "</ul><ul>"
                + li("습도", hum(s, t) + "%") + li("기압", pressure(s, t) + "hPa") + "</ul><table><tbody><tr><td>" + s.name + "</td><td>" + d1(tc)
                + "℃</td><td>" + d1(w) + "m/s</td><td>" + hum(s, t) + "%</td><td>" + rainSoFar(s, t) + ".0mm</td></tr></tbody></table><ul>"
                + li("초미세먼지", "<b class=\"air-lvv\">" + airText(1, air(a, 1, t)) + "</b>") + li("미세먼지", "<b class=\"air-lvv\">" + airText(0, air(a, 0, t)) + "</b>")
                + li("오존", "<b class=\"air-lvv\">" + airText(2, air(a, 2, t)) + "</b>") + "</ul>");
    }

    static String li(String label, String... values) {
        StringBuilder b = new StringBuilder("<li><span>" + label + "</span>");
        for (String v : values) b.append("<span>" + v + "</span>");
        return b.append("</li>").toString();
    }

    /** S2: hourly rows until the end of the day after tomorrow, one wrap per day, then daily values to day 10. */
    static Resp digital(Stn s) {
        StringBuilder b = new StringBuilder();
        LocalDateTime t = hourNow().plusHours(1);
        for (int d = 0; d < 11; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            LocalDateTime am = day.atTime(9, 0), pm = day.atTime(15, 0);
            double[] r = range(s, day);
            if (d == 3) b.append("<div class=\"slide day-ten\">");
            b.append("<div class=\"daily\" data-date=\"" + day + "\"><div class=\"daily-head\"><span class=\"date\">" + fmt("M월 d일(E)", day))
                    .append("</span><span class=\"tmin\">최저" + rnd(r[0]) + "℃</span><span class=\"tmax\">최고" + rnd(r[1]) + "℃</span></div><div class=\"item-wrap\">");
            for (; d < 3 && !t.minusHours(1).toLocalDate().isAfter(day); t = t.plusHours(1)) {
                double tc = temp(s, t), w = wind(s, t);
                b.append("<ul>" + li("시각", t.getHour() + "시")).append(li("날씨", sky(s, t))).append(li("기온", rnd(tc) + "℃"))
                        .append(li("체감", rnd(feels(tc, w)) + "℃")).append(li("강수량:", rainText(s, t))).append(li("강수확률", pop(s, t) + "%"))
                        .append(li("바람", dir(s.dir) + "풍", d1(w) + "m/s")).append(li("습도", hum(s, t) + "%") + "</ul>");
            }
            if (d >= 3 && d < 7)
                b.append("<ul class=\"item\">" + li("오전")).append(li("날씨", sky(s, am))).append(li("최저", "최저" + rnd(r[0]) + "℃")).append(li("강수확률", pop(s, am) + "%"))
                        .append("</ul><ul class=\"item\">" + li("오후")).append(li("날씨", sky(s, pm))).append(li("최고", "최고" + rnd(r[1]) + "℃"))
                        .append(li("강수확률", pop(s, pm) + "%") + "</ul>");
            else if (d >= 7)
                b.append("<ul class=\"item\">" + li("종일")).append(li("날씨", sky(s, pm))).append(li("기온", "최저" + rnd(r[0]) + "℃/최고" + rnd(r[1]) + "℃"))
                        .append(li("강수확률", pop(s, pm) + "%") + "</ul>");
            b.append("</div></div>");
        }
        return html(b.append("</div>"));
    }

    /** S7: days 3 to 9, morning and afternoon until day 6 and one value after. */
    static Resp mid(Stn s) {
        StringBuilder b = new StringBuilder("<ul>");
        for (int d = 3; d < 10; d++) {
            LocalDate day = LocalDate.now().plusDays(d);
            LocalDateTime am = day.atTime(9, 0), pm = day.atTime(15, 0);
            double[] r = range(s, day);
            b.append("<li class=\"clearfix\"><span class=\"bold\">" + fmt("M/d(E)", day) + "</span>")
                    .append(d < 7 ? "<img alt=\"" + sky(s, am) + "\"><img alt=\"" + sky(s, pm) + "\"><p>오전</p><p>" + pop(s, am) + "%</p><p>오후</p><p>" + pop(s, pm) + "%</p>"
                            : "<img alt=\"" + sky(s, pm) + "\"><p>종일</p><p>" + pop(s, pm) + "%</p>")
                    .append("<span class=\"red\">" + rnd(r[1]) + "℃</span><span class=\"blue\">" + rnd(r[0]) + "℃</span></li>");
        }
        return html(b.append("</ul>"));
    }

    /** S5/S8: one 13-cell row per station at time t; the wind speed is also quoted in the cell's script. */
    static String obsTable(LocalDateTime t) {
        StringBuilder b = new StringBuilder("<table><tbody>");
        for (Stn s : STN.values()) {
            double tc = temp(s, t), w = wind(s, t);
            int h = hum(s, t);
            b.append("<tr><td>" + s.name + "</td><td>" + sky(s, t) + "</td><td>20</td><td>-</td><td>-</td><td>" + d1(tc))
                    .append("</td><td>" + d1(tc - (100 - h) / 5.0) + "</td><td>" + d1(feels(tc, w)) + "</td><td>" + rainSoFar(s, t))
                    .append(".0</td><td>" + h + "</td><td>" + dir(s.dir) + "</td><td><script>ws('" + d1(w) + "')</script>")
                    .append(d1(w) + "</td><td>" + pressure(s, t) + "</td></tr>");
        }
        return b.append("</tbody></table>").toString();
    }

    static List<LocalDateTime> times(int n, int step) {
        LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.MINUTES), last = now.minusMinutes(now.getMinute() % step + step);
        List<LocalDateTime> l = new ArrayList<>();
        for (int i = n - 1; i >= 0; i--) l.add(last.minusMinutes((long) i * step));
        return l;
    }

    /** n frames step minutes apart, the newest one step before now, as imageUrlList JSON. */
    static String frames(String prefix, int n, int step) {
        List<String> l = new ArrayList<>();
        for (LocalDateTime t : times(n, step)) l.add("{\"url\":\"" + prefix + fmt("yyyyMMddHHmm", t) + ".png\",\"name\":\"" + fmt("HH:mm", t) + "\"}");
        return l.toString();
    }

    /** S25a: the older satellite page, with frames and captions in its tenth script (S25b/c follow only if it fails). */
    static Resp satBasic() {
        StringBuilder b = new StringBuilder();
        for (LocalDateTime t : times(15, 10))
            b.append("show('/repositary/image/sat/basic/k/sat_ir1_k_" + fmt("yyyyMMddHHmm", t) + ".png', '위성영상: 천리안 적외 영상 " + fmt("HH:mm", t) + " (KST)');");
        return html(scripts(9) + "<script>" + b + "</script>");
    }

    /** S24: the infrared frames of one day (yyyyMMdd), every 10 minutes up to now. */
    static Resp newsky(String day) {
        StringBuilder b = new StringBuilder("<items>");
        LocalDateTime t = LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(), end = LocalDateTime.now().minusMinutes(10);
        for (LocalDate d = t.toLocalDate(); t.isBefore(end) && t.toLocalDate().equals(d); t = t.plusMinutes(10))
            b.append("<item><satImgC-file>https://newsky2.kma.go.kr/FileService/img/ir1/gk2a_ir105_ko_" + fmt("yyyyMMddHHmm", t) + ".thn.png</satImgC-file></item>");
        return xml(b.append("</items>"));
    }

    static LocalDateTime issued() { LocalDateTime t = hourNow(); return t.minusHours(t.getHour() % 3); }

    static String typName(String[] y) { return "제" + Integer.parseInt(y[1]) % 100 + "호 태풍 " + y[2]; }

    static String typSrc(String[] y) { return "/repositary/image/typ/img/typ_" + y[1] + "_" + fmt("yyyyMMddHHmm", issued()) + ".png"; }

    /** S27: one track image per typhoon; the alt's 7th word is the name, the title follows the colon. */
    static Resp typhoonImages() {
        StringBuilder b = new StringBuilder("<div class=\"ML0\">");
        for (String[] y : TYP)
            b.append("<img src=\"" + typSrc(y) + "\" alt=\"제" + Integer.parseInt(y[1]) % 100 + "호 태풍 진로 ")
                    .append(fmt("yyyy.MM.dd HH시 발표 ", issued())).append(y[2] + " : " + fmt("yyyy년 M월 d일 H시 발표", issued()) + "\">");
        return html(b.append("</div>"));
    }

    static Resp typhoonReport(String id) {
        String[] y = null;
        StringBuilder opts = new StringBuilder("<select id=\"tIdx\">");
        for (String[] k : TYP) {
            if (y == null && (id == null || id.equals(k[1]))) y = k;
            opts.append("<option value=\"" + k[1] + "\">" + typName(k) + "</option>");
        }
        if (y == null) return id == null ? html("<p>현재 발생한 태풍이 없습니다.</p>") : null;
        return html(opts + "</select><ul class=\"ul_arrow_T10\"><li>" + typName(y) + "는 " + fmt("d일 H시", issued()) + " 현재 북위 " + y[3] + "도, 동경 " + y[4]
                + "도 해상에서 " + y[7] + "쪽으로 시속 " + y[8] + "km로 이동 중입니다.</li><li>중심기압 " + y[5] + "hPa, 최대풍속 " + y[6]
                + "m/s</li></ul><p class=\"p_T20\"><img src=\"" + typSrc(y) + "\"></p>");
    }

    /** S28: the earthquakes between fromTmFc and toTmFc (days ago and time of day in the data). */
    static Resp quakes(Map<String, String> q) {
        List<String> items = new ArrayList<>();
        for (String[] e : EQK) {
            LocalDateTime t = LocalDate.now().minusDays(Integer.parseInt(e[1])).atTime(LocalTime.parse(e[2]));
            String day = fmt("yyyyMMdd", t), tm = fmt("yyyyMMddHHmmss", t);
            if (day.compareTo(q.getOrDefault("fromTmFc", "")) >= 0 && day.compareTo(q.getOrDefault("toTmFc", "")) <= 0)
                items.add("{\"tmEqk\":\"" + tm + "\",\"mt\":" + e[3] + ",\"lat\":" + e[4] + ",\"lon\":" + e[5] + ",\"dep\":" + e[6] + ",\"rem\":\"" + e[7] + " 규모 "
                        + e[3] + " 지진, 피해 없음\",\"img\":\"http://www.weather.go.kr/repositary/image/eqk/img/eqk_img_" + tm + ".png\"}");
        }
        // Always answers in JSON, whatever dataType asks for, and puts every match in one page,
        // ignoring pageNo and numOfRows. The data.go.kr service answers in XML unless dataType
        // asks for JSON, and it pages its items.
        return json("{\"response\":{\"header\":{\"resultCode\":\"" + (items.isEmpty() ? "03\"}}}" : "00\"},\"body\":{\"items\":{\"item\":" + items + "},\"totalCount\":" + items.size() + "}}}"));
    }

    /** S29: the mountain's 3-hourly forecast for today and the next two days (6.5 °C colder per km of height). */
    static Resp mountain(String code) {
        Mtn m = null;
        for (Mtn k : MTN) if (k.code.equals(code)) m = k;
        if (m == null) return null;
        String[] rows = {"<th>시각</th>", "", "", "", "", "", "", "", ""};
        for (int i = 0; i < 24; i++) {
            LocalDateTime t = LocalDate.now().atStartOfDay().plusHours(3L * i);
            rows[1] += "<td><img alt=\"" + t.getHour() + "시\"></td>";
            rows[2] += "<td><img alt=\"" + sky(m.s, t) + "\"></td>";
            rows[3] += "<td>" + pop(m.s, t) + "</td>";
            if (i % 2 == 0) rows[4] += "<td colspan=\"2\">" + rainText(m.s, t.plusHours(3)) + "</td>";
            rows[5] += "<td>-</td>";
            rows[6] += "<td>" + d1(temp(m.s, t) - m.h * 0.0065) + "</td>";
            rows[7] += "<td><script>wind(alt='" + dir(m.s.dir) + "풍',(\"" + d1(wind(m.s, t) * (1 + m.h / 1000)) + "\"))</script></td>";
            rows[8] += "<td>" + Math.min(100, hum(m.s, t) + 10) + "</td>";
        }
        return html("<h3>" + m.name + "</h3><div class=\"timeseries_mar\"><table><tr>" + String.join("</tr><tr>", rows) + "</tr></table></div>");
    }

    static String nationalDl(LocalDateTime t, boolean daily, boolean max) {
        StringBuilder b = new StringBuilder("<div id=\"weather\">");
        for (Stn s : STN.values())
            if (s.nat) b.append("<dl><dt>" + s.name + "<img alt=\"" + sky(s, t) + "\"></dt>")
                    .append(daily ? "<dd>" + rnd(range(s, t.toLocalDate())[max ? 1 : 0]) + "℃</dd></dl>" : "<dd class=\"temp\">" + d1(temp(s, t)) + "</dd></dl>");
        return b.append("</div>").toString();
    }

    /** S33: national current weather, warnings and buoys (wind and a wave height from it). */
    static Resp nationalNow() {
        LocalDateTime t = hourNow();
        StringBuilder b = new StringBuilder("<p class=\"clock\">현재 " + fmt("yyyy.MM.dd.HH:00", t) + "</p>" + nationalDl(t, false, false));
        for (String w : warnings().keySet()) b.append("<h4 class=\"h4_image\"><img alt=\"" + w + "\"></h4>");
        for (String[] y : BUOY) {
            double w = wind(STN.get(y[2]), t);
            b.append("<ul class=\"buoy\"><li><img alt=\"" + y[1] + "\"><strong>" + d1(w) + "</strong></li></ul><p><strong>" + d1(0.3 + 0.15 * w) + "</strong></p>");
        }
        return html(b);
    }

    /** S34: national forecast tabs for today, tomorrow and the day after, morning (min) and afternoon (max). */
    static Resp nationalDaily(int tab) {
        if (tab < 0 || tab > 5) return null;
        StringBuilder b = new StringBuilder("<ul class=\"now_weather_navi2\">");
        for (int i = 0; i < 6; i++) b.append("<li><a href=\"?tab=" + i + "\">" + new String[]{"오늘", "내일", "모레"}[i / 2] + (i % 2 == 0 ? " 오전" : " 오후") + "</a></li>");
        return html(b.append("</ul>" + nationalDl(LocalDate.now().plusDays(tab / 2).atTime(tab % 2 == 0 ? 9 : 15, 0), true, tab % 2 == 1)));
    }

    /** Today's warnings by kind, with the provinces (station) they cover. */
    static Map<String, List<String>> warnings() {
        Map<String, List<String>> m = new LinkedHashMap<>();
        LocalDate d = LocalDate.now();
        for (Stn s : STN.values()) {
            int hmin = 100;
            double wmax = 0;
            double[] r = range(s, d);
            for (int h = 0; h < 24; h++) { hmin = Math.min(hmin, hum(s, d.atTime(h, 0))); wmax = Math.max(wmax, wind(s, d.atTime(h, 0))); }
            String[] kinds = {hmin < 35 ? "건조주의보" : null, wmax >= 9 ? "강풍주의보" : null, r[1] >= 33 ? "폭염주의보" : null, r[0] <= -12 ? "한파주의보" : null,
                    wet(daySky(s, d)) && s.pop[idx(d, s.pop.length)] >= 80 ? (daySky(s, d).equals("눈") ? "대설주의보" : "호우주의보") : null};
            for (String k : kinds) if (k != null) m.computeIfAbsent(k, x -> new ArrayList<>()).add(s.sido + "(" + s.name + ")");
        }
        return m;
    }

    static String warningText() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, List<String>> e : warnings().entrySet()) b.append("o " + e.getKey() + " : " + String.join(", ", e.getValue())).append(' ');
        return b.length() == 0 ? "o 없음" : b.toString().trim();
    }

    // ---------------------------------------------------------------- AirKorea and the Ministry of Environment

    /** S9/S11 (session cookie), S10 (nearest station to lat/lng, port 9000), S12 (station by code). */
    static Resp mAirKorea(String path, Map<String, String> q, String method) {
        if (method.equals("POST") && (path.equals("/main") || path.startsWith("/location/"))) {
            Resp r = html("");
            r.cookie = "JSESSIONID=stub" + Long.toHexString(System.nanoTime()) + "; Path=/";
            return r;
        }
        Air a = path.equals("/main") && q.containsKey("lat") ? near(AIR, d(q.get("lat")), d(q.get("lng")), 50)
                : path.startsWith("/location/stationInfo/") ? station(path.substring(22)) : null;
        if (a == null) return null;
        LocalDateTime t = hourNow();
        StringBuilder b = new StringBuilder();
        if (path.equals("/main")) {
            b.append("<p class=\"tit\">" + a.shortSido).append(' ').append(a.name + "측정소(" + a.sido + ")</p><ul>");
            for (int i = 0; i < 6; i++)
                b.append("<li><span class=\"sta2\">" + POLL[i] + "</span><span class=\"sta3\">" + airText(i, air(a, i, t)) + (i < 2 ? "㎍/㎥" : "ppm") + "</span></li>");
            return html(b.append("</ul><p class=\"tim\">" + fmt("yyyy-MM-dd HH시 기준", t) + "</p>"));
        }
        for (int i = 0; i < 6; i++)
            b.append("<div class=\"tx\">" + (i < 2 ? airGrade(i, air(a, i, t)) + " " + airText(i, air(a, i, t)) + " ㎍/㎥" : airText(i, air(a, i, t)) + " ppm") + "</div>");
        return html("<h2>" + a.name + "</h2>" + b + "<p class=\"dat\">" + fmt("yyyy-MM-dd HH시", t) + "</p>");
    }

    /** S13 (legal dongs by name prefix, TM coordinates), S14 (three nearest stations), S15 (hourly values). */
    static Resp openApi(String path, Map<String, String> q) {
        StringBuilder b = new StringBuilder("<items>");
        int n = 0;
        if (path.endsWith("/MsrstnInfoInqireSvc/getTMStdrCrdnt")) {
            String u = q.getOrDefault("umdName", "");
            for (Place p : PLACES) {
                if (u.isEmpty() || !(p.umd.startsWith(u) || p.dong.startsWith(u))) continue;
                n++;
                b.append("<item><sidoName>" + p.sido + "</sidoName><sggName>" + p.gu + "</sggName><umdName>" + (p.dong.startsWith(u) ? p.dong : p.umd))
                            .append("</umdName><tmX>" + d1(tm(p)[0]) + "</tmX><tmY>" + d1(tm(p)[1]) + "</tmY></item>");
            }
        } else if (path.endsWith("/MsrstnInfoInqireSvc/getNearbyMsrstnList") && q.containsKey("tmX")) {
            double x = d(q.get("tmX")), y = d(q.get("tmY"));
            List<Air> l = new ArrayList<>(AIR);
            l.sort(Comparator.comparingDouble(a -> Math.hypot(tm(a)[0] - x, tm(a)[1] - y)));
            n = 3;
            for (Air a : l.subList(0, n))
                b.append("<item><stationName>" + a.name + "</stationName><addr>" + a.sido + "</addr><tm>")
                        .append(d1(Math.hypot(tm(a)[0] - x, tm(a)[1] - y) / 1000) + "</tm></item>");
        } else if (path.endsWith("/ArpltnInforInqireSvc/getMsrstnAcctoRltmMesureDnsty") && station(q.get("stationName")) != null) {
            Air a = station(q.get("stationName"));
            String[] tags = {"pm10Value", "pm25Value", "o3Value", "no2Value", "coValue", "so2Value"};
            for (; n < Math.min(24, Integer.parseInt(q.getOrDefault("numOfRows", "1"))); n++) {
                LocalDateTime t = hourNow().minusHours(n);
                b.append("<item><dataTime>" + fmt("yyyy-MM-dd HH:mm", t) + "</dataTime>");
                for (int i = 0; i < 6; i++) b.append('<').append(tags[i]).append('>').append(airText(i, air(a, i, t)) + "</" + tags[i]).append('>');
                b.append("</item>");
            }
        } else {
            return null;
        }
        return xml(b.append("</items><totalCount>" + n + "</totalCount>"));
    }

    /** S20: one table per pollutant (PM10, PM2.5, O3, CO, NO2, SO2) of province means: name, value, grade. */
    static Resp meGo() {
        StringBuilder b = new StringBuilder();
        for (int i : new int[]{0, 1, 2, 4, 3, 5}) {
            Map<String, double[]> sum = new LinkedHashMap<>();
            for (Air a : AIR) {
                double[] s = sum.computeIfAbsent(a.shortSido, k -> new double[2]);
                s[0] += air(a, i, hourNow());
                s[1]++;
            }
            b.append("<table><caption>" + POLL[i] + "</caption><tbody><tr>");
            for (Map.Entry<String, double[]> e : sum.entrySet())
                b.append("<td>" + e.getKey() + "</td><td>" + airText(i, e.getValue()[0] / e.getValue()[1]) + "</td><td>-</td>");
            b.append("</tr></tbody></table>");
        }
        return html(b);
    }

    static String gradeRow(LocalDate d, boolean groups) {
        StringBuilder b = new StringBuilder();
        if (!groups) for (String r : REG.keySet()) b.append("<td>" + grade(r, d) + "</td>");
        else for (String[] g : GROUPS) {
            boolean high = false;
            for (String r : g) high |= gf(grade(r, d)) > 1;
            b.append("<td>" + (high ? "높음" : "낮음") + "</td>");
        }
        return b.toString();
    }

    static String overall(LocalDate d) {
        List<String> bad = new ArrayList<>();
        for (String r : REG.keySet()) if (gf(grade(r, d)) > 1) bad.add(r);
        return "○ [미세먼지] 전 권역이 '좋음'∼'보통'으로 예상됩니다." + (bad.isEmpty() ? "" : " 다만, " + String.join("·", bad) + "은 '나쁨' 수준으로 예상됩니다.");
    }

    /** S18 (three days of grades per region, the announcement and summary), S19 (days 3 to 6), mForecastAjax. */
    static Resp airKorea(String path) {
        LocalDate d = LocalDate.now();
        LocalDateTime at = hourNow().minusHours((hourNow().getHour() + 1) % 6);
        if (path.equals("/web/dustForecast")) {
            StringBuilder b = new StringBuilder("<p>" + fmt("yyyy년 M월 d일 H시 발표", at) + "</p><div class=\"txtbox\">" + overall(d) + "</div>");
            for (int i = 0; i < 3; i++) b.append("<dl><dt>" + fmt("M월 d일(E)", d.plusDays(i)) + "</dt><dd><table><tr>" + gradeRow(d.plusDays(i), false) + "</tr></table></dd></dl>");
            return html(b.append("<dl><dt>예보등급</dt><dd>좋음 보통 나쁨 매우나쁨</dd><dt>발표</dt><dd>한국환경공단</dd></dl>"));
        }
        if (path.equals("/web/dustForecastWeek")) {
            StringBuilder b = new StringBuilder("<table><tbody>");
            for (int i = 3; i < 7; i++)
                b.append("<tr><th>" + fmt("M월 d일(E) 예보", d.plusDays(i)) + "</th>" + gradeRow(d.plusDays(i), i > 4) + (i < 6 ? "<td>-</td>" : "") + "</tr>");
            return html(b.append("</tbody></table>"));
        }
        if (!path.equals("/web/mForecastAjax")) return null;
        List<String> g = new ArrayList<>();
        for (String r : REG.keySet()) g.add(r + " : " + grade(r, d));
        return json("{\"list\":[{\"INFORM_CODE\":\"PM10\",\"INFORM_DATA\":\"" + d + "\",\"DATA_TIME\":\"" + fmt("yyyy-MM-dd H시 발표", at) + "\",\"INFORM_OVERALL\":\""
                + overall(d) + "\",\"INFORM_GRADE\":\"" + String.join(",", g) + "\"}]}");
    }

    // ---------------------------------------------------------------- WAQI, OpenWeather, Naver, Windy

    /** S16 (nearest station to geo:lat;lon) and S17 (station of a city): current and daily PM2.5 as US AQI from yesterday. */
    static Resp waqi(String path) {
        Matcher m = Pattern.compile("^/feed/(geo:([-\\d.]+);([-\\d.]+)|([a-z]+))/?$").matcher(path);
        if (!m.find()) return null;
        Air a = null;
        if (m.group(4) == null) a = near(AIR, d(m.group(2)), d(m.group(3)), 100);
        else for (Air k : AIR) if (k.city.equals(m.group(4))) a = k;
        if (a == null) return null;
        LocalDateTime t = hourNow();
        List<String> days = new ArrayList<>();
        for (int i = -1; i < 7; i++) {
            double c = air(a, 1, t.toLocalDate().plusDays(i).atTime(9, 0));
            days.add("{\"avg\":" + aqi(c) + ",\"day\":\"" + t.toLocalDate().plusDays(i) + "\",\"max\":" + aqi(c * 1.3) + ",\"min\":" + aqi(c * 0.7) + "}");
        }
        // The overall aqi here is the PM2.5 index alone, and iaqi carries only pm25, where WAQI
        // reports the highest sub-index among the station's pollutants.
        int now = aqi(air(a, 1, t));
        return json("{\"status\":\"ok\",\"data\":{\"aqi\":" + now + ",\"idx\":" + a.code + ",\"city\":{\"name\":\"" + a.sido + " " + a.name + "\"},\"iaqi\":{\"pm25\":{\"v\":"
                + now + "}},\"time\":{\"s\":\"" + fmt("yyyy-MM-dd HH:00:00", t) + "\"},\"forecast\":{\"daily\":{\"pm25\":" + days + "}}}}");
    }

    /** S31 (daily forecast at the nearest station) and S32 (hourly air at the nearest AirKorea station, in µg/m³). */
    static Resp owm(String path, Map<String, String> q) {
        if (!q.containsKey("lat") || !q.containsKey("lon")) return null;
        double lat = d(q.get("lat")), lon = d(q.get("lon"));
        List<String> l = new ArrayList<>();
        if (path.equals("/data/2.5/forecast/daily")) {
            Stn s = near(STN.values(), lat, lon, 100);
            if (s == null) return null;
            for (int i = 0; i < Math.min(16, Integer.parseInt(q.getOrDefault("cnt", "7"))); i++) {
                LocalDate day = LocalDate.now().plusDays(i);
                LocalDateTime noon = day.atTime(12, 0), morn = day.atTime(6, 0);
                String k = daySky(s, day);
                int id = wet(k) ? (k.equals("눈") ? 600 : k.contains("소나기") ? 521 : 500) : k.equals("맑음") ? 800 : k.contains("조금") ? 801 : k.contains("많음") ? 803 : 804;
                int pop = s.pop[idx(day, s.pop.length)];
                double[] r = range(s, day);
                // Temperatures go out in Celsius whatever units asks for, where OpenWeather gives
                // Kelvin unless units is metric or imperial.
                l.add("{\"dt\":" + noon.atZone(ZoneId.systemDefault()).toEpochSecond() + ",\"temp\":{\"day\":" + d1(temp(s, noon)) + ",\"min\":" + d1(r[0]) + ",\"max\":"
                        + d1(r[1]) + ",\"morn\":" + d1(temp(s, morn)) + "},\"feels_like\":{\"day\":" + d1(feels(temp(s, noon), wind(s, noon))) + ",\"morn\":"
                        + d1(feels(temp(s, morn), wind(s, morn))) + "},\"pressure\":" + rnd(d(pressure(s, noon))) + ",\"humidity\":" + hum(s, noon) + ",\"weather\":[{\"id\":"
                        + id + ",\"description\":\"" + k + "\"}],\"speed\":" + d1(wind(s, noon)) + ",\"deg\":" + s.dir + ",\"gust\":" + d1(wind(s, noon) * 1.8)
                        + ",\"pop\":" + pop / 100.0 + (wet(k) ? ",\"" + (id == 600 ? "snow" : "rain") + "\":" + pop / 10.0 : "") + "}");
            }
        } else if (path.equals("/data/2.5/air_pollution/forecast") && near(AIR, lat, lon, 100) != null) {
            Air a = near(AIR, lat, lon, 100);
            double[] ug = {1, 1, 1963, 1880, 1145, 2620};
            for (int h = 0; h < 96; h++) {
                LocalDateTime t = hourNow().plusHours(h);
                double[] v = new double[6];
                for (int i = 0; i < 6; i++) v[i] = Math.round(air(a, i, t) * ug[i] * 100) / 100.0;
                l.add("{\"dt\":" + t.atZone(ZoneId.systemDefault()).toEpochSecond() + ",\"main\":{\"aqi\":" + (v[1] < 10 ? 1 : v[1] < 25 ? 2 : v[1] < 50 ? 3 : v[1] < 75 ? 4 : 5)
                        + "},\"components\":{\"co\":" + v[4] + ",\"no2\":" + v[3] + ",\"o3\":" + v[2] + ",\"so2\":" + v[5] + ",\"pm2_5\":" + v[1] + ",\"pm10\":" + v[0] + "}}");
            }
        } else {
            return null;
        }
        return json("{\"list\":" + l + "}");
    }

    /** The dong nearest to coords=lon,lat (within 10 km). */
    static Resp naver(String coords) {
        String[] c = String.valueOf(coords).split(",");
        Place p = c.length == 2 ? near(PLACES, d(c[1]), d(c[0]), 10) : null;
        if (p == null) return null;
        return json("{\"status\":{\"code\":0,\"name\":\"ok\"},\"results\":[{\"name\":\"admcode\",\"code\":{\"id\":\"" + p.code + "\",\"type\":\"A\"},\"region\":{\"area1\":{\"name\":\""
                + p.sido + "\",\"alias\":\"" + p.sido.substring(0, 2) + "\"},\"area2\":{\"name\":\"" + p.gu + "\"},\"area3\":{\"name\":\"" + p.dong + "\"}}}]}");
    }

    /** S30: windy.com's detail table, 3-hourly for five days at the nearest station (wind in knots). */
    static Resp windy(String path) {
        Matcher m = Pattern.compile("^/([-\\d.]+)/([-\\d.]+)/waves$").matcher(path);
        Stn s = m.find() ? near(STN.values(), d(m.group(1)), d(m.group(2)), 100) : null;
        if (s == null) return null;
        String[] rows = {"", "", "", "", "", "", ""};
        LocalDateTime first = hourNow().plusHours(3 - hourNow().getHour() % 3);
        for (int i = 0; i < 40; i++) {
            LocalDateTime t = first.plusHours(3L * i);
            String k = sky(s, t);
            if (i == 0 || t.getHour() == 0)
                rows[0] += "<td data-day=\"" + t.getDayOfMonth() + "\" colspan=\"" + Math.min(40 - i, (24 - t.getHour()) / 3) + "\">" + fmt("E d", t) + "</td>";
            rows[1] += "<td>" + t.getHour() + "</td>";
            rows[2] += "<td><img src=\"/img/icons7/png_25@2x/" + (wet(k) ? (k.equals("눈") ? 10 : k.contains("소나기") ? 6 : 7)
                    : k.equals("맑음") ? 1 : k.contains("조금") ? 2 : k.contains("많음") ? 3 : 4) + ".png\"></td>";
            rows[3] += "<td>" + rnd(temp(s, t)) + "°</td>";
            rows[4] += "<td>" + (rain(s, t) == 0 ? "" : rain(s, t) * 3 + (k.equals("눈") ? "cm" : "")) + "</td>";
            rows[5] += "<td>" + rnd(wind(s, t) / 0.514444) + "</td>";
            rows[6] += "<td><div style=\"transform: rotate(" + s.dir + "deg)\">↓</div></td>";
        }
        String[] cls = {"days", "hour", "icon", "temp", "rain", "wind", "windDir"};
        StringBuilder b = new StringBuilder("<table id=\"detail-data-table\"><tbody>");
        for (int i = 0; i < 7; i++) b.append("<tr class=\"td-" + cls[i] + " height-" + cls[i] + (i > 0 ? " d-display-table\">" : "\">") + rows[i] + "</tr>");
        return html(b.append("</tbody></table>"));
    }

    /** A small PNG per frame: a colour per kind of imagery and a disc whose place follows the frame's time. */
    static Resp image(String path) throws IOException {
        Matcher m = IMG.matcher(path);
        if (!m.find()) return null;
        String kind = m.group(2) != null ? m.group(2) : m.group(1);
        BufferedImage im = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(kind.hashCode() & 0xFFFFFF).darker());
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillOval(10 + Integer.parseInt(m.group(3).substring(Math.max(0, m.group(3).length() - 2))) * 2, 45, 30, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return new Resp("image/png", out.toByteArray());
    }
}
