/*
 * Stands in for the school's API server (both hosts the app names, routed by path alone): a small
 * HTTP server on the JDK's com.sun.net.httpserver answering every endpoint the app calls with the
 * envelope ApiClient reads ({"status":"success","msg":...,"data":...}, or {"status":"fail","msg":...}),
 * over an in-memory store seeded from stubs/school-seed.json and the pictures under stubs/uploads/.
 */
package com.talravio.school.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SchoolServer {

	/** Rows per page of the notification lists. */
	private static final int PAGE = 10;

	/** The store: one list of rows per table (the seed's arrays), changed by the requests. */
	public final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();
	/** Uploaded files by name, served back under /uploads/. */
	public final Map<String, byte[]> uploads = new HashMap<>();

	private final Map<String, Route> routes = new HashMap<>();
	private HttpServer http;

	interface Route {
		JsonElement run(Req q);
	}

	/** A request's parameters: query, form, JSON or multipart body, and the key/value pairs of its path. */
	static class Req {
		final Map<String, List<String>> params = new HashMap<>();
		JsonObject json = new JsonObject();
		byte[] file;
		String fileName;
		/** Top-level keys sent beside "data". */
		JsonObject extra;

		void add(String k, String v) {
			// cg_id[0], cg_id[] and repeated cg_id all gather under cg_id
			params.computeIfAbsent(k.replaceAll("\\[[^\\]]*\\]$", ""), x -> new ArrayList<>()).add(v);
		}

		String p(String k) {
			List<String> v = params.get(k);
			return v == null || v.isEmpty() || v.get(0) == null ? "" : v.get(0);
		}

		List<String> all(String k) {
			return params.getOrDefault(k, new ArrayList<>());
		}
	}

	static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	/** Starts on a free loopback port when port is 0, seeded from stubs/school-seed.json. */
	public static SchoolServer start(int port) throws IOException {
		return start(port, null);
	}

	/** seedPath null: stubs/school-seed.json under the working directory, else school-seed.json on the class path. */
	public static SchoolServer start(int port, String seedPath) throws IOException {
		SchoolServer s = new SchoolServer();
		s.load(seedPath);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		s.http.createContext("/", s::handle);
		s.http.start();
		return s;
	}

	/** http://127.0.0.1:port, the value for HttpConfig.serverAddress. */
	public String address() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : null);
		System.out.println("School API stand-in at " + s.address());
	}

	// ---------------------------------------------------------------- store

	public List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public List<JsonObject> where(String table, String key, String value) {
		List<JsonObject> out = new ArrayList<>();
		for (JsonObject r : table(table)) {
			if (s(r, key).equals(value)) out.add(r);
		}
		return out;
	}

	public JsonObject find(String table, String key, String value) {
		List<JsonObject> rows = where(table, key, value);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private JsonObject need(String table, String key, String value, String what) {
		JsonObject r = value.isEmpty() ? null : find(table, key, value);
		if (r == null) throw new Fail(what + "不存在");
		return r;
	}

	private JsonObject insert(String table, String idKey, Object... kv) {
		long max = 0;
		for (JsonObject r : table(table)) max = Math.max(max, num(s(r, idKey)));
		JsonObject row = obj(kv);
		row.addProperty(idKey, String.valueOf(max + 1));
		if (!row.has("createdtime")) row.addProperty("createdtime", String.valueOf(now()));
		table(table).add(row);
		return row;
	}

	private void load(String path) throws IOException {
		File f = new File(path != null ? path : "stubs/school-seed.json");
		String text;
		if (f.isFile() || path != null) {
			text = new String(Files.readAllBytes(f.toPath()), UTF_8);
		} else {
			try (InputStream in = SchoolServer.class.getResourceAsStream("/school-seed.json")) {
				if (in == null) throw new FileNotFoundException(f.getAbsolutePath());
				text = new String(in.readAllBytes(), UTF_8);
			}
		}
		Pattern rel = Pattern.compile("today([+-]\\d+)? (\\d\\d:\\d\\d)");
		for (Map.Entry<String, JsonElement> t : JsonParser.parseString(text).getAsJsonObject().entrySet()) {
			if (!t.getValue().isJsonArray()) continue;
			for (JsonElement e : t.getValue().getAsJsonArray()) {
				JsonObject row = e.getAsJsonObject();
				for (Map.Entry<String, JsonElement> v : row.entrySet()) {
					Matcher m = v.getValue().isJsonPrimitive() ? rel.matcher(v.getValue().getAsString()) : null;
					if (m != null && m.matches()) {
						LocalDate d = LocalDate.now().plusDays(m.group(1) == null ? 0 : Integer.parseInt(m.group(1)));
						v.setValue(new JsonPrimitive(String.valueOf(
								d.atTime(LocalTime.parse(m.group(2))).atZone(ZoneId.systemDefault()).toEpochSecond())));
					}
				}
				table(t.getKey()).add(row);
			}
		}
		// The pictures the app names by fixed path: the files under uploads/ beside the seed.
		Path dir = f.getAbsoluteFile().toPath().resolveSibling("uploads");
		if (!Files.isDirectory(dir)) return;
		try (Stream<Path> files = Files.walk(dir)) {
			for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
				uploads.put(dir.relativize(p).toString().replace(File.separatorChar, '/'), Files.readAllBytes(p));
			}
		}
	}

	// ---------------------------------------------------------------- helpers

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static long num(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			if (kv[i + 1] instanceof JsonElement) o.add((String) kv[i], (JsonElement) kv[i + 1]);
			else o.addProperty((String) kv[i], kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]));
		}
		return o;
	}

	/** The given keys of a row, all as strings ("" when missing). */
	static JsonObject copy(JsonObject src, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys) o.addProperty(k, s(src, k));
		return o;
	}

	static JsonArray arr(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows) a.add(r);
		return a;
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	/** yyyy-MM-dd of an epoch-seconds text, "" when it is none. */
	static String date(String sec) {
		return sec.matches("\\d+") ? Instant.ofEpochSecond(Long.parseLong(sec)).atZone(ZoneId.systemDefault()).toLocalDate().toString() : "";
	}

	static void newestFirst(List<JsonObject> rows, String key) {
		rows.sort(Comparator.comparingLong((JsonObject r) -> num(s(r, key))).reversed());
	}

	private JsonObject person(String id) {
		JsonObject p = find("parents", "id", id);
		return p != null ? p : find("teachers", "id", id);
	}

	private JsonObject byPhone(String tel) {
		JsonObject p = find("parents", "telphone", tel);
		return p != null ? p : find("teachers", "telphone", tel);
	}

	private String role(JsonObject person) {
		return table("parents").contains(person) ? "1" : "2";
	}

	private String classRemark(String cgId) {
		return s(find("classes", "cg_id", cgId), "remark");
	}

	private String courseName(String id) {
		return s(find("courses", "id", id), "name");
	}

	private List<String> classesOf(JsonObject teacher) {
		List<String> out = new ArrayList<>();
		if (teacher.has("classes")) for (JsonElement e : teacher.getAsJsonArray("classes")) out.add(e.getAsString());
		return out;
	}

	private JsonObject teacherFor(String cgId, String courseId) {
		for (JsonObject t : where("teachers", "course_id", courseId)) {
			if (classesOf(t).contains(cgId)) return t;
		}
		return null;
	}

	private int stars(String stuId, String day) {
		int n = 0;
		for (JsonObject a : where("awards", "stu_id", stuId)) {
			if (day == null || date(s(a, "createdtime")).equals(day)) n += (int) num(s(a, "starts"));
		}
		return n;
	}

	private JsonObject studentRow(JsonObject st) {
		JsonObject o = copy(st, "id", "name", "student_number", "image", "cg_id");
		o.addProperty("starts", String.valueOf(stars(s(st, "id"), null)));
		o.addProperty("remark", classRemark(s(st, "cg_id")));
		return o;
	}

	private JsonArray children(String pId) {
		JsonArray a = new JsonArray();
		for (JsonObject b : where("stu_patr", "p_id", pId)) {
			JsonObject o = studentRow(need("students", "id", s(b, "stu_id"), "学生"));
			o.addProperty("sp_id", s(b, "sp_id"));
			a.add(o);
		}
		return a;
	}

	private JsonObject parentBean(JsonObject p) {
		JsonObject o = copy(p, "id", "telphone", "realname", "image", "s_id", "relation", "gender",
				"is_clock_notify", "is_award_notify", "is_school_notify", "is_attend_notify");
		o.addProperty("role", "1");
		o.add("bind_chidren", children(s(p, "id")));
		return o;
	}

	private JsonObject teacherBean(JsonObject t) {
		JsonObject info = copy(t, "id", "cg_id", "image", "telphone", "realname", "is_foreman", "profession",
				"is_school_notify", "is_attend_notify", "invitation_code", "token", "s_id");
		info.addProperty("class_remark", classRemark(s(t, "cg_id")));
		JsonArray classes = new JsonArray();
		for (String cg : classesOf(t)) {
			classes.add(obj("cg_id", cg, "remark", classRemark(cg), "course_id", s(t, "course_id"), "name", courseName(s(t, "course_id"))));
		}
		return obj("user_info", info, "class_info", classes);
	}

	private JsonObject leaveRow(JsonObject v) {
		JsonObject st = find("students", "id", s(v, "stu_id"));
		JsonObject o = copy(v, "id", "stu_id", "type", "createdtime", "start_time", "end_time", "day", "remark", "status");
		o.addProperty("name", s(st, "name"));
		o.addProperty("image", s(st, "image"));
		return o;
	}

	/** Notices matching who, filtered by date (yyyy-MM-dd), since_id / max_id, newest first, one page. */
	private JsonArray notices(Req q, Predicate<JsonObject> who, String... keys) {
		List<JsonObject> rows = new ArrayList<>();
		long since = num(q.p("since_id")), max = num(q.p("max_id"));
		for (JsonObject n : table("notices")) {
			long id = num(s(n, "id"));
			if (!who.test(n) || (!q.p("date").isEmpty() && !date(s(n, "createdtime")).equals(q.p("date")))
					|| (since > 0 && id <= since) || (max > 0 && id >= max)) continue;
			rows.add(n);
		}
		newestFirst(rows, "id");
		JsonArray a = new JsonArray();
		for (JsonObject n : rows.subList(0, Math.min(PAGE, rows.size()))) a.add(copy(n, keys));
		return a;
	}

	private boolean friends(String a, String b) {
		for (JsonObject f : table("friends")) {
			if (s(f, "a").equals(a) && s(f, "b").equals(b) || s(f, "a").equals(b) && s(f, "b").equals(a)) return true;
		}
		return false;
	}

	private JsonObject member(String gId, String tel) {
		for (JsonObject m : where("group_members", "g_id", gId)) {
			if (s(m, "member_name").equals(tel)) return m;
		}
		return null;
	}

	private JsonArray groupRows(JsonObject g) {
		JsonArray a = new JsonArray();
		for (JsonObject m : where("group_members", "g_id", s(g, "id"))) {
			JsonObject p = byPhone(s(m, "member_name"));
			JsonObject o = copy(g, "id", "hx_group_id", "name", "desc", "image", "owner_name");
			o.addProperty("avatar", s(g, "image"));
			o.addProperty("member_name", s(m, "member_name"));
			o.addProperty("realname", p != null ? s(p, "realname") : s(m, "member_name"));
			o.addProperty("status", s(m, "status"));
			o.addProperty("role", s(m, "role"));
			a.add(o);
		}
		return a;
	}

	private void addMember(String gId, String tel, String role) {
		if (byPhone(tel) == null) throw new Fail("用户" + tel + "不存在");
		if (member(gId, tel) == null) table("group_members").add(obj("g_id", gId, "member_name", tel, "role", role, "status", "1"));
	}

	/** Ranks of value among values, highest first (1 = best). */
	static int rank(List<Double> values, double value) {
		int r = 1;
		for (double v : values) if (v > value) r++;
		return r;
	}

	// ---------------------------------------------------------------- endpoints

	private void r(String path, Route route) {
		routes.put(path.toLowerCase(), route);
	}

	SchoolServer() {
		// ---- logins and profiles
		r("Patriarch/login", q -> {
			JsonObject p = find("parents", "telphone", q.p("telphone"));
			if (p == null) throw new Fail("该手机号未注册");
			boolean codeOk = false;
			for (JsonObject t : where("teachers", "s_id", s(p, "s_id"))) {
				codeOk |= !q.p("invatation_code").isEmpty() && s(t, "invitation_code").equalsIgnoreCase(q.p("invatation_code"));
			}
			if (!codeOk) throw new Fail("邀请码错误");
			return parentBean(p);
		});
		r("Teacher/login", q -> {
			JsonObject t = find("teachers", "telphone", q.p("telphone"));
			if (t == null) throw new Fail("该手机号未注册");
			return teacherBean(t);
		});
		r("Teacher/update", q -> {
			JsonObject t = need("teachers", "id", q.p("id"), "教师");
			for (String k : new String[] {"is_school_notify", "is_attend_notify"}) {
				if (!q.p(k).isEmpty()) t.addProperty(k, q.p(k));
			}
			return teacherBean(t);
		});
		r("Patriarch/update", q -> {
			JsonObject p = person(q.p("id"));
			if (p == null) throw new Fail("用户不存在");
			for (String k : new String[] {"realname", "relation", "image", "is_clock_notify", "is_award_notify"}) {
				if (!q.p(k).isEmpty()) p.addProperty(k, q.p(k));
			}
			return "1".equals(role(p)) ? parentBean(p) : copy(p, "id", "telphone", "realname", "image", "gender", "relation");
		});
		r("Common/file_upload", q -> {
			if (q.file == null) throw new Fail("没有上传文件");
			String ext = q.fileName != null && q.fileName.matches(".*\\.\\w+") ? q.fileName.replaceAll(".*(\\.\\w+)$", "$1") : ".png";
			String name = "upload" + (uploads.size() + 1) + ext;
			uploads.put(name, q.file);
			return obj("fid", address() + "/uploads/" + name);
		});

		// ---- students, bindings, awards
		r("class_grade/read_class", q -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject st : where("students", "cg_id", q.p("cg_id"))) rows.add(studentRow(st));
			newestFirst(rows, "starts");
			return arr(rows);
		});
		r("Student/read", q -> {
			String key = q.p("name_number").trim();
			if (key.isEmpty()) throw new Fail("请输入学生姓名或学号");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject st : where("students", "s_id", q.p("s_id"))) {
				if (s(st, "name").contains(key) || s(st, "student_number").equals(key)) rows.add(studentRow(st));
			}
			return arr(rows);
		});
		r("Stu_Patr/create", q -> {
			JsonObject st = need("students", "id", q.p("stu_id"), "学生");
			need("parents", "id", q.p("p_id"), "家长");
			for (JsonObject b : where("stu_patr", "p_id", q.p("p_id"))) {
				if (s(b, "stu_id").equals(q.p("stu_id"))) throw new Fail("已绑定该学生");
			}
			JsonObject b = insert("stu_patr", "sp_id", "stu_id", q.p("stu_id"), "p_id", q.p("p_id"));
			JsonObject o = studentRow(st);
			o.addProperty("sp_id", s(b, "sp_id"));
			return o;
		});
		r("Stu_Patr/update", q -> {
			JsonObject b = need("stu_patr", "sp_id", q.p("sp_id"), "绑定");
			table("stu_patr").remove(b);
			return copy(b, "sp_id", "stu_id", "p_id");
		});
		r("Stu_Patr/read", q -> children(q.p("p_id")));
		r("Award/create", q -> {
			need("students", "id", q.p("stu_id"), "学生");
			need("teachers", "id", q.p("t_id"), "教师");
			if (!q.p("starts").matches("[0-5]")) throw new Fail("星星数无效");
			JsonObject a = insert("awards", "id", "stu_id", q.p("stu_id"), "t_id", q.p("t_id"), "starts", q.p("starts"), "remark", q.p("remark"));
			return copy(a, "id", "stu_id", "starts", "remark", "createdtime");
		});
		r("Award/read", q -> {
			String day = q.p("current_date").isEmpty() ? LocalDate.now().toString() : q.p("current_date");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject a : where("awards", "stu_id", q.p("stu_id"))) {
				if (!q.p("current_date").isEmpty() && !date(s(a, "createdtime")).equals(day)) continue;
				JsonObject t = find("teachers", "id", s(a, "t_id"));
				JsonObject o = copy(a, "id", "createdtime", "remark");
				o.addProperty("starts", num(s(a, "starts")));
				o.addProperty("profession", s(t, "profession"));
				o.addProperty("realname", s(t, "realname"));
				rows.add(o);
			}
			newestFirst(rows, "createdtime");
			JsonObject sum = obj("total_starts", stars(q.p("stu_id"), null), "today_starts", stars(q.p("stu_id"), day));
			return obj("list", arr(rows), "award", arr(List.of(sum)));
		});
		r("Patriarch/index", q -> {
			JsonObject st = need("students", "id", q.p("stu_id"), "学生");
			String today = LocalDate.now().toString();
			List<JsonObject> signs = new ArrayList<>();
			for (JsonObject g : where("signs", "stu_id", s(st, "id"))) if (date(s(g, "createdtime")).equals(today)) signs.add(g);
			signs.sort(Comparator.comparingLong(g -> num(s(g, "createdtime"))));
			JsonObject attend = new JsonObject();
			String[] n = {"first", "two", "three", "four"};
			for (int i = 0; i < 4; i++) {
				attend.addProperty(n[i] + "_daka_type", i < signs.size() ? s(signs.get(i), "type") : "0");
				attend.addProperty(n[i] + "_daka", i < signs.size() ? s(signs.get(i), "createdtime") : "00:00");
			}
			JsonObject award = obj("total_starts", stars(s(st, "id"), null), "today_starts", stars(s(st, "id"), today));
			JsonObject school = copy(find("schools", "id", s(st, "s_id")), "school_time", "quitting_time_am", "school_time_pm", "quitting_time");
			return obj("award", arr(List.of(award)), "attend", arr(List.of(attend)), "school_time", arr(List.of(school)));
		});

		// ---- attendance
		r("Later_Leave/index", q -> {
			JsonObject t = need("teachers", "id", q.p("id").isEmpty() ? q.p("t_id") : q.p("id"), "教师");
			String day = q.p("current_date").isEmpty() ? LocalDate.now().toString() : q.p("current_date");
			List<JsonObject> studs = where("students", "cg_id", s(t, "cg_id"));
			Set<String> signed = new LinkedHashSet<>(), late = new LinkedHashSet<>(), early = new LinkedHashSet<>();
			List<JsonObject> info = new ArrayList<>();
			for (JsonObject st : studs) {
				for (JsonObject g : where("signs", "stu_id", s(st, "id"))) {
					if (!date(s(g, "createdtime")).equals(day)) continue;
					signed.add(s(st, "id"));
					if (s(g, "type").equals("2")) late.add(s(st, "id"));
					if (s(g, "type").equals("3")) early.add(s(st, "id"));
					if (q.p("type").isEmpty() || s(g, "type").equals(q.p("type"))) {
						JsonObject o = copy(g, "createdtime", "type", "remark");
						for (String k : new String[] {"name", "student_number", "image"}) o.addProperty(k, s(st, k));
						info.add(o);
					}
				}
			}
			newestFirst(info, "createdtime");
			JsonObject counts = obj("number", studs.size(), "sign_number", signed.size(), "late", late.size(), "leave_early", early.size());
			return obj("class_info", arr(List.of(counts)), "sign_info", arr(info));
		});
		r("Later_Leave/read", q -> {
			need("students", "id", q.p("id"), "学生");
			String month = q.p("current_date").isEmpty() ? LocalDate.now().toString().substring(0, 7) : q.p("current_date");
			int[] count = new int[4];
			Map<String, List<JsonObject>> days = new LinkedHashMap<>();
			for (JsonObject g : where("signs", "stu_id", q.p("id"))) {
				String day = date(s(g, "createdtime"));
				if (!day.startsWith(month)) continue;
				count[(int) Math.min(3, Math.max(0, num(s(g, "type"))))]++;
				if (q.p("type").isEmpty() || s(g, "type").equals(q.p("type"))) {
					days.computeIfAbsent(day, k -> new ArrayList<>()).add(copy(g, "createdtime", "type", "remark"));
				}
			}
			List<JsonObject> list = new ArrayList<>();
			for (Map.Entry<String, List<JsonObject>> d : days.entrySet()) {
				long start = LocalDate.parse(d.getKey()).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
				list.add(obj("date", start, "data_2", arr(d.getValue())));
			}
			newestFirst(list, "date");
			JsonObject m = obj("normal", count[1], "be_late", count[2], "leave_early", count[3]);
			return obj("month", arr(List.of(m)), "list", arr(list));
		});

		// ---- notices
		r("Notification/index", q -> {
			JsonObject t = need("teachers", "id", q.p("id"), "教师");
			return notices(q, n -> s(n, "t_id").equals(s(t, "id"))
					|| s(n, "t_id").isEmpty() && s(n, "p_id").isEmpty() && s(n, "s_id").equals(s(t, "s_id")),
					"id", "createdtime", "remark", "type", "is_process");
		});
		r("Notification/index_patriarch", q -> {
			JsonObject p = need("parents", "id", q.p("p_id"), "家长");
			String school = q.p("s_id").isEmpty() ? s(p, "s_id") : q.p("s_id");
			return notices(q, n -> s(n, "p_id").equals(s(p, "id"))
					|| s(n, "t_id").isEmpty() && s(n, "p_id").isEmpty() && s(n, "s_id").equals(school),
					"id", "createdtime", "remark", "type");
		});

		// ---- exams
		r("exam/index", q -> {
			JsonObject t = need("teachers", "id", q.p("t_id"), "教师");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject e : table("exams")) {
				boolean mine = "1".equals(q.p("is_foreman")) ? s(e, "cg_id").equals(q.p("cg_id"))
						: classesOf(t).contains(s(e, "cg_id")) && (s(e, "type").equals("2") || s(e, "course_id").equals(s(t, "course_id")));
				if (!mine) continue;
				JsonObject o = copy(e, "id", "title", "exam_time", "type");
				o.addProperty("remark", classRemark(s(e, "cg_id")));
				rows.add(o);
			}
			newestFirst(rows, "exam_time");
			return arr(rows);
		});
		r("exam/read", q -> {
			JsonObject e = need("exams", "id", q.p("e_id"), "考试");
			List<JsonObject> scores = where("scores", "e_id", s(e, "id"));
			List<String> courses = new ArrayList<>();
			for (JsonObject c : table("courses")) {
				for (JsonObject sc : scores) if (s(sc, "course_id").equals(s(c, "id")) && !courses.contains(s(c, "id"))) courses.add(s(c, "id"));
			}
			JsonArray all = new JsonArray(), names = new JsonArray(), ids = new JsonArray();
			for (String c : courses) names.add(obj("name", courseName(c)));
			for (JsonObject st : where("students", "cg_id", s(e, "cg_id"))) {
				boolean any = false;
				boolean notified = false;
				for (JsonObject p : where("pushes", "e_id", s(e, "id"))) notified |= s(p, "to_id").equals(s(st, "id"));
				for (String c : courses) {
					for (JsonObject sc : scores) {
						if (!s(sc, "stu_id").equals(s(st, "id")) || !s(sc, "course_id").equals(c)) continue;
						any = true;
						all.add(obj("stu_id", s(st, "id"), "student_name", s(st, "name"), "grade", s(sc, "grade"),
								"course_name", courseName(c), "is_notify", notified ? "1" : "0"));
					}
				}
				if (any) ids.add(obj("stu_id", s(st, "id")));
			}
			return obj("all", all, "course_name", names, "student_id", ids);
		});
		r("exam/index_patriarch", q -> {
			need("students", "id", q.p("stu_id"), "学生");
			String cId = q.p("c_id").isEmpty() ? "-1" : q.p("c_id");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject e : table("exams")) {
				List<JsonObject> scores = where("scores", "e_id", s(e, "id"));
				Map<String, Double> sums = new HashMap<>();
				for (JsonObject sc : scores) sums.merge(s(sc, "stu_id"), Double.parseDouble(s(sc, "grade")), Double::sum);
				if (!sums.containsKey(q.p("stu_id"))) continue;
				for (JsonObject sc : scores) {
					if (!s(sc, "stu_id").equals(q.p("stu_id"))) continue;
					if (cId.equals("0") ? !s(e, "type").equals("2") : !cId.equals("-1") && !s(sc, "course_id").equals(cId)) continue;
					List<Double> same = new ArrayList<>();
					for (JsonObject o : scores) if (s(o, "course_id").equals(s(sc, "course_id"))) same.add(Double.parseDouble(s(o, "grade")));
					double sum = sums.get(q.p("stu_id"));
					rows.add(obj("id", s(e, "id"), "title", s(e, "title"), "exam_time", s(e, "exam_time"), "type", s(e, "type"),
							"course_name", courseName(s(sc, "course_id")), "grade", s(sc, "grade"),
							"ranking", rank(same, Double.parseDouble(s(sc, "grade"))), "sum_grade", (long) sum,
							"class_grade_ranking", rank(new ArrayList<>(sums.values()), sum)));
				}
			}
			newestFirst(rows, "exam_time");
			return arr(rows);
		});
		r("course/index", q -> {
			JsonObject st = need("students", "id", q.p("stu_id"), "学生");
			Set<String> ids = new LinkedHashSet<>();
			for (JsonObject row : where("timetable", "cg_id", s(st, "cg_id"))) ids.addAll(List.of(s(row, "courses").split("\\s+")));
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject c : table("courses")) if (ids.isEmpty() || ids.contains(s(c, "id"))) rows.add(copy(c, "id", "name"));
			return arr(rows);
		});
		r("push/save", q -> {
			need("students", "id", q.p("to_id"), "学生");
			need("exams", "id", q.p("e_id"), "考试");
			return insert("pushes", "id", "e_id", q.p("e_id"), "to_id", q.p("to_id"), "from_id", q.p("from_id"), "remark", q.p("remark"));
		});
		r("push/save_bulk", q -> {
			need("exams", "id", q.p("e_id"), "考试");
			int n = 0;
			for (String id : q.all("stu_id")) {
				if (find("students", "id", id) == null) continue;
				insert("pushes", "id", "e_id", q.p("e_id"), "to_id", id, "from_id", q.p("from_id"), "remark", q.p("remark"));
				n++;
			}
			return obj("count", n);
		});

		// ---- timetable, duty roster, homework
		r("course_schedule/index", q -> {
			String cg = q.p("cg_id");
			need("classes", "cg_id", cg, "班级");
			List<JsonObject> periods = table("periods");
			JsonArray time = new JsonArray(), table = new JsonArray();
			for (JsonObject p : periods) time.add(copy(p, "ct_id", "sequence", "start_time", "end_time"));
			for (JsonObject row : where("timetable", "cg_id", cg)) {
				String[] cs = s(row, "courses").split("\\s+");
				for (int i = 0; i < cs.length && i < periods.size(); i++) {
					if (find("courses", "id", cs[i]) == null) continue;
					table.add(obj("ct_id", s(periods.get(i), "ct_id"), "sequence", s(periods.get(i), "sequence"), "week", s(row, "week"),
							"course_name", courseName(cs[i]), "realname", s(teacherFor(cg, cs[i]), "realname"), "cg_name", classRemark(cg)));
				}
			}
			return obj("time", time, "table", table);
		});
		r("student/index", q -> {
			need("classes", "cg_id", q.p("cg_id"), "班级");
			List<JsonObject> studs = new ArrayList<>(), duty = new ArrayList<>();
			for (JsonObject st : where("students", "cg_id", q.p("cg_id"))) studs.add(copy(st, "id", "name", "image"));
			for (JsonObject d : where("duty", "cg_id", q.p("cg_id"))) {
				JsonObject o = copy(find("students", "id", s(d, "stu_id")), "id", "name", "image");
				o.addProperty("week", s(d, "week"));
				duty.add(o);
			}
			q.extra = obj("data_2", arr(duty));
			return arr(studs);
		});
		r("clean/create", q -> {
			String cg = q.p("cg_id");
			need("classes", "cg_id", cg, "班级");
			JsonArray weeks = JsonParser.parseString(q.p("student").isEmpty() ? "[]" : q.p("student")).getAsJsonArray();
			List<JsonObject> rows = new ArrayList<>();
			for (int w = 0; w < weeks.size() && w < 5; w++) {
				for (JsonElement id : weeks.get(w).getAsJsonArray()) {
					JsonObject st = need("students", "id", id.getAsString(), "学生");
					if (!s(st, "cg_id").equals(cg)) throw new Fail(s(st, "name") + "不在该班级");
					rows.add(obj("cg_id", cg, "stu_id", s(st, "id"), "week", w + 1));
				}
			}
			table("duty").removeAll(where("duty", "cg_id", cg));
			table("duty").addAll(rows);
			return obj("count", rows.size());
		});
		r("homework/index", q -> {
			need("teachers", "id", q.p("t_id"), "教师");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject h : where("homework", "t_id", q.p("t_id"))) {
				JsonObject o = copy(h, "id", "end_time", "remark", "createdtime");
				o.addProperty("cg_name", classRemark(s(h, "cg_id")));
				rows.add(o);
			}
			newestFirst(rows, "createdtime");
			return arr(rows);
		});
		r("homework/index_patriarch", q -> {
			JsonObject st = need("students", "id", q.p("stu_id"), "学生");
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject h : where("homework", "cg_id", s(st, "cg_id"))) {
				JsonObject t = find("teachers", "id", s(h, "t_id"));
				rows.add(obj("id", s(h, "id"), "end_time", s(h, "end_time"), "remark", s(h, "remark"), "createdtime", s(h, "createdtime"),
						"image", s(t, "image"), "realname", s(t, "realname"), "profession", courseName(s(h, "course_id")),
						"cg_name", classRemark(s(h, "cg_id"))));
			}
			newestFirst(rows, "createdtime");
			return arr(rows);
		});
		r("homework/save", q -> {
			need("teachers", "id", q.p("t_id"), "教师");
			if (q.all("cg_id").isEmpty()) throw new Fail("请选择班级");
			if (q.p("remark").trim().isEmpty()) throw new Fail("请输入作业内容");
			List<JsonObject> rows = new ArrayList<>();
			for (String cg : q.all("cg_id")) {
				need("classes", "cg_id", cg, "班级");
				JsonObject h = insert("homework", "id", "t_id", q.p("t_id"), "cg_id", cg, "course_id", q.p("sub_id"),
						"end_time", q.p("end_time"), "remark", q.p("remark"));
				JsonObject o = copy(h, "id", "end_time", "remark", "createdtime");
				o.addProperty("cg_name", classRemark(cg));
				rows.add(o);
			}
			return arr(rows);
		});

		// ---- leave requests
		r("vacate/save", q -> {
			JsonObject st = need("students", "id", q.p("stu_id"), "学生");
			if (!q.p("type").matches("[12]")) throw new Fail("请假类型无效");
			if (num(q.p("end_time")) < num(q.p("start_time"))) throw new Fail("结束时间早于开始时间");
			JsonObject v = insert("vacates", "id", "stu_id", q.p("stu_id"), "type", q.p("type"), "start_time", q.p("start_time"),
					"end_time", q.p("end_time"), "day", q.p("day"), "remark", q.p("remark"), "status", "1");
			for (JsonObject t : where("teachers", "cg_id", s(st, "cg_id"))) {
				if (!s(t, "is_foreman").equals("1")) continue;
				insert("notices", "id", "t_id", s(t, "id"), "type", "4", "is_process", "0", "v_id", s(v, "id"),
						"remark", s(st, "name") + "的家长提交了" + (q.p("type").equals("1") ? "事假" : "病假") + "申请。");
			}
			return leaveRow(v);
		});
		r("vacate/index", q -> {
			JsonObject t = need("teachers", "id", q.p("t_id"), "教师");
			boolean pending = "1".equals(q.p("is_approval"));
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject v : table("vacates")) {
				JsonObject st = find("students", "id", s(v, "stu_id"));
				if (s(st, "cg_id").equals(s(t, "cg_id")) && pending == s(v, "status").equals("1")) rows.add(leaveRow(v));
			}
			newestFirst(rows, "createdtime");
			return arr(rows);
		});
		r("vacate/index_patriarch", q -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject b : where("stu_patr", "p_id", q.p("p_id"))) {
				for (JsonObject v : where("vacates", "stu_id", s(b, "stu_id"))) rows.add(leaveRow(v));
			}
			newestFirst(rows, "createdtime");
			return arr(rows);
		});
		r("vacate/update", q -> {
			JsonObject v = need("vacates", "id", q.p("id"), "请假");
			if (!q.p("status").matches("[02]")) throw new Fail("审批状态无效");
			if (!s(v, "status").equals("1")) throw new Fail("该请假已处理");
			v.addProperty("status", q.p("status"));
			for (JsonObject n : where("notices", "v_id", s(v, "id"))) n.addProperty("is_process", "1");
			JsonObject st = find("students", "id", s(v, "stu_id"));
			for (JsonObject b : where("stu_patr", "stu_id", s(v, "stu_id"))) {
				insert("notices", "id", "p_id", s(b, "p_id"), "type", "4", "is_process", "1",
						"remark", s(st, "name") + "的请假申请" + (q.p("status").equals("2") ? "已同意。" : "未被同意。"));
			}
			return leaveRow(v);
		});

		// ---- friends and groups (user names are phone numbers)
		r("friend/index", q -> {
			String me = q.p("owner_username");
			JsonArray friends = new JsonArray(), groups = new JsonArray();
			for (JsonObject f : table("friends")) {
				String other = s(f, "a").equals(me) ? s(f, "b") : s(f, "b").equals(me) ? s(f, "a") : null;
				JsonObject p = other == null ? null : byPhone(other);
				if (p == null) continue;
				JsonObject o = copy(p, "telphone", "realname", "image", "gender");
				o.addProperty("user_id", s(p, "id"));
				o.addProperty("role", role(p));
				friends.add(o);
			}
			for (JsonObject g : table("groups")) {
				if (member(s(g, "id"), me) != null) groups.addAll(groupRows(g));
			}
			return obj("friends", friends, "groups", groups);
		});
		r("friend/read", q -> {
			String key = q.p("friend_username");
			List<JsonObject> rows = new ArrayList<>();
			for (String tb : new String[] {"parents", "teachers"}) {
				for (JsonObject p : table(tb)) {
					if (key.isEmpty() || !s(p, "telphone").equals(key) && !s(p, "realname").equals(key)) continue;
					JsonObject o = copy(p, "id", "telphone", "realname", "image", "gender");
					o.addProperty("role", role(p));
					o.addProperty("is_friend", friends(q.p("owner_username"), s(p, "telphone")) ? "1" : "0");
					if (role(p).equals("1")) {
						List<String> kids = new ArrayList<>();
						for (JsonElement c : children(s(p, "id"))) kids.add(s(c.getAsJsonObject(), "name") + "-" + s(c.getAsJsonObject(), "remark"));
						o.addProperty("profeccsion", String.join(",", kids));
						o.addProperty("class_name", "");
					} else {
						o.addProperty("profeccsion", s(p, "profession"));
						o.addProperty("class_name", classRemark(s(p, "cg_id")));
					}
					rows.add(o);
				}
			}
			return arr(rows);
		});
		r("friend_request/save", q -> {
			JsonObject from = byPhone(q.p("from_user"));
			JsonObject to = byPhone(q.p("to_user"));
			if (to == null) to = find(q.p("role").equals("1") ? "parents" : "teachers", "id", q.p("id"));
			if (from == null || to == null) throw new Fail("用户不存在");
			if (from == to) throw new Fail("不能添加自己为好友");
			if (friends(s(from, "telphone"), s(to, "telphone"))) throw new Fail("对方已是您的好友");
			for (JsonObject r : where("friend_requests", "from_user", s(from, "telphone"))) {
				if (s(r, "to_user").equals(s(to, "telphone")) && s(r, "status").equals("0")) {
					r.addProperty("createdtime", String.valueOf(now()));
					return r;
				}
			}
			return insert("friend_requests", "id", "from_user", s(from, "telphone"), "to_user", s(to, "telphone"), "status", "0");
		});
		r("friend_request/index", q -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject r : where("friend_requests", "to_user", q.p("to_user"))) {
				JsonObject from = byPhone(s(r, "from_user"));
				rows.add(obj("id", s(r, "id"), "realname", s(from, "realname"), "image", s(from, "image"),
						"telphone", s(r, "from_user"), "status", s(r, "status"), "createdtime", s(r, "createdtime")));
			}
			newestFirst(rows, "id");
			return arr(rows);
		});
		r("friend/delete", q -> {
			String a = q.p("owner_username"), b = q.p("friend_username");
			if (!friends(a, b)) throw new Fail("对方不是您的好友");
			table("friends").removeIf(f -> s(f, "a").equals(a) && s(f, "b").equals(b) || s(f, "a").equals(b) && s(f, "b").equals(a));
			return obj("owner_username", a, "friend_username", b);
		});
		r("group/save", q -> {
			String owner = q.p("owner");
			if (q.p("groupname").trim().isEmpty()) throw new Fail("请输入群名称");
			if (byPhone(owner) == null) throw new Fail("用户不存在");
			JsonObject g = insert("groups", "id", "name", q.p("groupname"), "desc", q.p("desc"), "image", "", "owner_name", owner);
			g.addProperty("hx_group_id", String.valueOf(100000 + num(s(g, "id"))));
			addMember(s(g, "id"), owner, "1");
			JsonElement members = q.json.get("members");
			if (members != null && members.isJsonArray()) {
				for (JsonElement m : members.getAsJsonArray()) addMember(s(g, "id"), s(m.getAsJsonObject(), "tel"), "0");
			}
			return groupRows(g);
		});
		r("group/delete", q -> {
			JsonObject g = need("groups", "id", q.p("id"), "群");
			if (!s(g, "owner_name").equals(q.p("owner_name"))) throw new Fail("只有群主可以解散群");
			table("groups").remove(g);
			table("group_members").removeAll(where("group_members", "g_id", s(g, "id")));
			return obj("id", s(g, "id"));
		});
		r("group_members/save", q -> {
			JsonObject g = need("groups", "id", q.p("id"), "群");
			if (member(s(g, "id"), q.p("from_user")) == null) throw new Fail("您不是该群成员");
			for (String tel : q.all("to_user")) addMember(s(g, "id"), tel, "0");
			return groupRows(g);
		});
		r("group_members/delete", q -> {
			JsonObject g = need("groups", "id", q.p("id"), "群");
			if (!s(g, "owner_name").equals(q.p("from_user"))) throw new Fail("只有群主可以移除成员");
			JsonObject m = member(s(g, "id"), q.p("to_user"));
			if (m == null || q.p("to_user").equals(s(g, "owner_name"))) throw new Fail("该用户不是可移除的群成员");
			table("group_members").remove(m);
			return groupRows(g);
		});
		r("group_members/delete_quit", q -> {
			JsonObject g = need("groups", "id", q.p("id"), "群");
			JsonObject m = member(s(g, "id"), q.p("to_user"));
			if (m == null) throw new Fail("您不是该群成员");
			if (q.p("to_user").equals(s(g, "owner_name"))) throw new Fail("群主不能退出群，请解散该群");
			table("group_members").remove(m);
			return obj("id", s(g, "id"));
		});
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			if (path.startsWith("/uploads/")) {
				out = uploads.get(path.substring("/uploads/".length()));
				if (out == null) {
					code = 404;
					out = new byte[0];
				}
				type = path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png";
			} else {
				Req q = parse(ex);
				String[] seg = path.replaceAll("^/+|/+$", "").split("/+");
				// /v2/<controller>/<action>[/<key>/<value>...]
				for (int i = 3; i + 1 < seg.length; i += 2) {
					if (q.p(seg[i]).isEmpty()) q.params.put(seg[i], new ArrayList<>(List.of(URLDecoder.decode(seg[i + 1], UTF_8))));
				}
				Route route = seg.length > 2 ? routes.get((seg[1] + "/" + seg[2]).toLowerCase()) : null;
				JsonObject env;
				if (route == null) {
					code = 404;
					env = obj("status", "fail", "msg", "no such endpoint: " + path);
				} else {
					synchronized (this) {
						try {
							env = obj("status", "success", "msg", "操作成功", "data", route.run(q));
							if (q.extra != null) for (Map.Entry<String, JsonElement> e : q.extra.entrySet()) env.add(e.getKey(), e.getValue());
						} catch (Fail f) {
							env = obj("status", "fail", "msg", f.getMessage());
						} catch (RuntimeException e) {
							env = obj("status", "fail", "msg", "参数错误: " + e);
						}
					}
				}
				out = env.toString().getBytes(UTF_8);
			}
		} catch (Exception e) {
			code = 500;
			out = obj("status", "fail", "msg", String.valueOf(e)).toString().getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0) ex.getResponseBody().write(out);
		ex.close();
	}

	private static Req parse(HttpExchange ex) throws IOException {
		Req q = new Req();
		form(q, ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (body.length == 0) return q;
		if (ct.contains("json")) {
			JsonElement j = JsonParser.parseString(new String(body, UTF_8));
			if (!j.isJsonObject()) return q;
			q.json = j.getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : q.json.entrySet()) {
				if (e.getValue().isJsonArray()) {
					for (JsonElement v : e.getValue().getAsJsonArray()) if (v.isJsonPrimitive()) q.add(e.getKey(), v.getAsString());
				} else if (e.getValue().isJsonPrimitive()) {
					q.add(e.getKey(), e.getValue().getAsString());
				}
			}
		} else if (ct.contains("multipart")) {
			Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
			if (!b.find()) return q;
			// ISO-8859-1 keeps every byte as one char, so file parts survive the string split
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + b.group(1)))) {
				int h = part.indexOf("\r\n\r\n");
				Matcher n = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(h < 0 ? "" : part.substring(0, h));
				if (!n.find()) continue;
				String head = part.substring(0, h), value = part.substring(h + 4);
				if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
				Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
				if (f.find()) {
					q.file = value.getBytes(ISO_8859_1);
					q.fileName = f.group(1);
				} else {
					q.add(n.group(1), new String(value.getBytes(ISO_8859_1), UTF_8));
				}
			}
		} else {
			form(q, new String(body, UTF_8));
		}
		return q;
	}

	private static void form(Req q, String s) {
		if (s == null) return;
		for (String kv : s.split("&")) {
			if (kv.isEmpty()) continue;
			int i = kv.indexOf('=');
			q.add(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
		}
	}
}
