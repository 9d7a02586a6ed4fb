// A stand-in for the AMap (Gaode) REST service the app calls through ApiClient: v3/config/district
// (a district and its sub-districts) and v3/weather/weatherInfo (the live weather of an adcode),
// answered from a small district tree and the weather reports this server keeps. The key the app
// sends is not checked.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubs.server.Http.Call;
import stubs.server.Http.Reply;

final class Amap {
    static final class District {
        final String adcode;
        final String name;
        final String level;
        final District parent;
        final List<District> children = new ArrayList<>();

        District(String adcode, String name, String level, District parent) {
            this.adcode = adcode;
            this.name = name;
            this.level = level;
            this.parent = parent;
        }
    }

    static final class Report {
        final String weather;
        final String temperature;
        final String winddirection;
        final String windpower;
        final String humidity;
        final long time;

        Report(String weather, String temperature, String winddirection, String windpower, String humidity) {
            this.weather = weather;
            this.temperature = temperature;
            this.winddirection = winddirection;
            this.windpower = windpower;
            this.humidity = humidity;
            this.time = System.currentTimeMillis();
        }
    }

    final Map<String, District> districts = new LinkedHashMap<>();
    final Map<String, Report> reports = new LinkedHashMap<>();
    final District root;

    Amap() {
        root = new District("100000", "中华人民共和国", "country", null);
        districts.put(root.adcode, root);
        add("100000", "110000", "北京市", "province");
        add("110000", "110100", "北京城区", "city");
        add("110100", "110101", "东城区", "district");
        add("110100", "110102", "西城区", "district");
        add("110100", "110105", "朝阳区", "district");
        add("110100", "110108", "海淀区", "district");
        add("100000", "310000", "上海市", "province");
        add("310000", "310100", "上海城区", "city");
        add("310100", "310101", "黄浦区", "district");
        add("310100", "310104", "徐汇区", "district");
        add("310100", "310115", "浦东新区", "district");
        add("100000", "440000", "广东省", "province");
        add("440000", "440100", "广州市", "city");
        add("440100", "440104", "越秀区", "district");
        add("440100", "440106", "天河区", "district");
        add("440000", "440300", "深圳市", "city");
        add("440300", "440304", "福田区", "district");
        add("440300", "440305", "南山区", "district");
        add("100000", "330000", "浙江省", "province");
        add("330000", "330100", "杭州市", "city");
        add("330100", "330102", "上城区", "district");
        add("330100", "330106", "西湖区", "district");
        reports.put("110000", new Report("晴", "25", "西北", "≤3", "40"));
        reports.put("310000", new Report("多云", "28", "东南", "4", "65"));
        reports.put("440100", new Report("阵雨", "30", "南", "≤3", "80"));
        reports.put("440300", new Report("多云", "31", "东南", "≤3", "75"));
        reports.put("330100", new Report("阴", "26", "东", "≤3", "70"));
    }

    District add(String parentAdcode, String adcode, String name, String level) {
        District parent = districts.get(parentAdcode);
        if (parent == null) throw new IllegalArgumentException("no district " + parentAdcode);
        District d = new District(adcode, name, level, parent);
        parent.children.add(d);
        districts.put(adcode, d);
        return d;
    }

    Reply route(Call c) {
        if (c.match("GET", "v3/config/district") != null) return district(c);
        if (c.match("GET", "v3/weather/weatherInfo") != null) return weather(c);
        return null;
    }

    /** Districts named (or numbered) by keywords, each with subdistrict levels below it. */
    private Reply district(Call c) {
        String keywords = c.query.getOrDefault("keywords", "").trim();
        int depth = 1;
        try {
            depth = Integer.parseInt(c.query.getOrDefault("subdistrict", "1"));
        } catch (NumberFormatException ignored) {
            // AMap's default
        }
        List<District> found = new ArrayList<>();
        if (keywords.isEmpty()) {
            found.add(root);
        } else {
            for (District d : districts.values()) {
                if (d.name.equals(keywords) || d.adcode.equals(keywords)) found.add(d);
            }
            if (found.isEmpty()) {
                for (District d : districts.values()) {
                    if (d.name.contains(keywords)) found.add(d);
                }
            }
        }
        JsonArray list = new JsonArray();
        for (District d : found) list.add(tree(d, depth));
        JsonObject o = status("1", "OK", "10000");
        o.addProperty("count", String.valueOf(found.size()));
        o.add("districts", list);
        return Reply.json(200, o);
    }

    private JsonObject tree(District d, int depth) {
        // Each entry carries only adcode, name and level; AMap's district entries also carry
        // citycode and center, which this stub leaves out.
        JsonObject o = new JsonObject();
        o.addProperty("adcode", d.adcode);
        o.addProperty("name", d.name);
        o.addProperty("level", d.level);
        JsonArray children = new JsonArray();
        if (depth > 0) {
            for (District child : d.children) children.add(tree(child, depth - 1));
        }
        o.add("districts", children);
        return o;
    }

    /**
     * The live weather of the adcode: its own report, else the nearest enclosing district's.
     * An adcode outside the tree is refused as AMap refuses it.
     */
    private Reply weather(Call c) {
        // The extensions parameter is never read, so this always answers with lives, where AMap
        // answers extensions=all with forecasts instead.
        District d = districts.get(c.query.getOrDefault("city", ""));
        if (d == null) return Reply.json(200, status("0", "INVALID_PARAMS", "20000"));
        District at = d;
        while (at != null && !reports.containsKey(at.adcode)) at = at.parent;
        JsonArray lives = new JsonArray();
        if (at != null) {
            Report r = reports.get(at.adcode);
            District province = d;
            while (province.parent != null && !province.level.equals("province")) province = province.parent;
            JsonObject live = new JsonObject();
            live.addProperty("province", province.name);
            live.addProperty("city", d.name);
            live.addProperty("adcode", d.adcode);
            live.addProperty("weather", r.weather);
            live.addProperty("temperature", r.temperature);
            live.addProperty("winddirection", r.winddirection);
            live.addProperty("windpower", r.windpower);
            live.addProperty("humidity", r.humidity);
            // The time is when the Report object was built, so it does not change while the server
            // runs, and it is formatted in the JVM's default time zone, whereas AMap gives China
            // local report times that move with each update.
            live.addProperty("reporttime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(r.time)));
            lives.add(live);
        }
        JsonObject o = status("1", "OK", "10000");
        o.addProperty("count", String.valueOf(lives.size()));
        o.add("lives", lives);
        return Reply.json(200, o);
    }

    private static JsonObject status(String status, String info, String infocode) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("info", info);
        o.addProperty("infocode", infocode);
        return o;
    }
}
