// A stand-in for the SMS server that the app talks to over HTTP (the real one cannot be had): users,
// messages, groups and delivery reports kept in memory, on loopback; e-mail is printed to standard output.
// Start: java stubs/SmsServer.java [port] [groups file]

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers the app's pipe-delimited requests over an HTTP server bound to loopback. main loads
 * optional group lines. Each request body is decoded as ISO-8859-1 and passed to handle under a
 * lock on the server object, so users, queues and the id counter are changed by one request at a
 * time. handle logs in with the phone and password fields and dispatches on the first field. send
 * creates one Message per recipient under a single id; the recipients are the named phone plus
 * members of the sender's group of that name. deliver timestamps each message and either prints it
 * as an e-mail or queues it. fetch empties the user's queue, escaping "|" as "#|#", and sends
 * delivery reports for messages that asked for them.
 */
public class SmsServer {

    static final class User {
        int id;
        String name, phone, password, email, device = "Phone";
    }

    static final class Message {
        long id;
        User from, to;
        String time, subject, text, fileName;
        byte[] file;
        boolean notify;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<User, List<Message>> queues = new HashMap<>();
    private final List<Message> delivered = new ArrayList<>();
    /** owner phone, group name, member phones (comma separated) */
    private final List<String[]> groups = new ArrayList<>();
    private long nextMessageId = 1000001;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        SmsServer server = new SmsServer();
        if (args.length > 1) {
            for (String line : Files.readAllLines(Paths.get(args[1]), StandardCharsets.ISO_8859_1)) {
                String[] group = line.split("\\|", 3);
                if (!line.startsWith("#") && group.length == 3) {
                    server.groups.add(group);
                }
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            // every byte is one char both ways, as the app reads and writes them
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String reply;
            synchronized (server) {
                reply = server.handle(request);
            }
            byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        System.out.println("SMS server stand-in listening on port " + http.getAddress().getPort());
    }

    /**
     * Splits s at "|" into at most limit + 1 fields; "#|#" is an escaped "|" inside a field. The last
     * field holds the rest unsplit (a message's attachment bytes).
     */
    static List<String> split(String s, int limit) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        int i = 0;
        for (; i < s.length() && fields.size() < limit; i++) {
            if (s.startsWith("#|#", i)) {
                field.append('|');
                i += 2;
            } else if (s.charAt(i) == '|') {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(s.charAt(i));
            }
        }
        fields.add(field.append(s.substring(i)).toString());
        return fields;
    }

    private static String escape(String s) {
        return s.replace("|", "#|#");
    }

    private User login(String phone, String password) {
        User user = users.get(phone);
        return user != null && user.password.equals(password) ? user : null;
    }

    String handle(String request) {
        String body = request.startsWith("|") ? request.substring(1) : request;
        List<String> f = split(body, 10);
        String command = f.get(0);
        String arg = f.size() > 3 ? f.get(3) : "";
        User user = f.size() > 2 ? login(f.get(1), f.get(2)) : null;
        switch (command) {
            case "Register":
                return register(f);
            case "Message":
                return user == null ? "|DeliveryMsg|0|Wrong phone number or password.|" : send(user, f);
            case "IsNewMessage":
                return user == null ? "|NoMessage|" : fetch(user);
            case "Settings":
                if (user == null) {
                    return "|Settings|Wrong phone number or password.";
                }
                if (!arg.equals("Phone") && !arg.equals("Email")) {
                    return "|Settings|Unknown target device " + arg;
                }
                user.device = arg;
                return "|Settings|Setting send successfully";
            case "Group":
                StringBuilder reply = new StringBuilder();
                for (String[] group : groups) {
                    if (user != null && group[0].equals(user.phone)) {
                        reply.append("|Group|").append(group[1]).append('|').append(group[2]).append('|');
                    }
                }
                return reply.length() == 0 ? "|NoGroup|" : reply.toString();
            case "SendEmail":
                return user == null ? "|SendEmail|Wrong phone number or password.|" : sendEmail(user, split(body, Integer.MAX_VALUE));
            default:
                return "|Error|Unknown request " + command + "|";
        }
    }

    /** A new phone is added; a registered phone with its own password keeps the new name and e-mail. */
    private String register(List<String> f) {
        if (f.size() < 5 || f.get(2).isEmpty()) {
            return "|RegisterID|0|Phone number is missing.";
        }
        User user = users.get(f.get(2));
        if (user != null && !user.password.equals(f.get(3))) {
            return "|RegisterID|0|Phone number " + f.get(2) + " is already registered.";
        }
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.phone = f.get(2);
            user.password = f.get(3);
            users.put(user.phone, user);
        }
        user.name = f.get(1);
        user.email = f.get(4);
        return "|RegisterID|" + user.id + "|Registration successful. Restart application please.";
    }

    /** Message fields: phone, password, to, group, subject, text, Notif or NoNotif, file name, length, bytes. */
    private String send(User sender, List<String> f) {
        if (f.size() < 11) {
            return "|DeliveryMsg|0|Incomplete message.|";
        }
        Set<User> recipients = new LinkedHashSet<>();
        if (users.containsKey(f.get(3))) {
            recipients.add(users.get(f.get(3)));
        }
        for (String[] group : groups) {
            if (group[0].equals(sender.phone) && group[1].equals(f.get(4))) {
                for (String member : group[2].split(",")) {
                    if (users.containsKey(member.trim())) {
                        recipients.add(users.get(member.trim()));
                    }
                }
            }
        }
        if (recipients.isEmpty()) {
            return "|DeliveryMsg|0|No registered recipient.|";
        }
        long id = nextMessageId++;
        StringBuilder names = new StringBuilder();
        for (User to : recipients) {
            Message m = new Message();
            m.id = id;
            m.from = sender;
            m.to = to;
            m.subject = f.get(5);
            m.text = f.get(6);
            m.notify = f.get(7).equals("Notif");
            if (!f.get(8).isEmpty()) {
                m.fileName = f.get(8);
                m.file = f.get(10).substring(0, Integer.parseInt(f.get(9))).getBytes(StandardCharsets.ISO_8859_1);
            }
            deliver(m);
            names.append(names.length() == 0 ? "" : ", ").append(to.name).append(" (").append(to.phone).append(')');
        }
        return "|DeliveryMsg|" + id + "|Message sent to " + names + "|";
    }

    private void deliver(Message m) {
        m.time = new SimpleDateFormat("d/M/yyyy H:mm:ss").format(new Date());
        delivered.add(m);
        if (m.to.device.equals("Email")) {
            email(m);
        } else {
            queues.computeIfAbsent(m.to, u -> new ArrayList<>()).add(m);
        }
    }

    private String fetch(User user) {
        List<Message> queue = queues.remove(user);
        if (queue == null) {
            return "|NoMessage|";
        }
        StringBuilder reply = new StringBuilder();
        for (Message m : queue) {
            reply.append("|Message|").append(m.id).append('|').append(m.from.phone).append('|').append(m.from.name)
                    .append('|').append(m.time).append('|').append(escape(m.subject)).append('|').append(escape(m.text))
                    .append('|');
            if (m.file == null) {
                reply.append("'Filename'");
            } else {
                reply.append(m.fileName).append('|').append(m.file.length).append('|')
                        .append(new String(m.file, StandardCharsets.ISO_8859_1));
            }
        }
        for (Message m : queue) {
            if (m.notify) {
                Message report = new Message();
                report.id = nextMessageId++;
                report.from = user;
                report.to = m.from;
                report.subject = "Delivery report";
                report.text = "Your message was delivered to " + user.name + " (" + user.phone + ") at "
                        + new SimpleDateFormat("d/M/yyyy H:mm:ss").format(new Date());
                deliver(report);
            }
        }
        return reply.append('|').toString();
    }

    /** Fields: phone, password, then the ids of the messages to forward. */
    private String sendEmail(User user, List<String> f) {
        int sent = 0;
        for (String id : f.subList(3, f.size())) {
            for (Message m : delivered) {
                if (m.to == user && String.valueOf(m.id).equals(id)) {
                    email(m);
                    sent++;
                }
            }
        }
        return "|SendEmail|" + sent + " message(s) sent to " + user.email + "|";
    }

    private static void email(Message m) {
        System.out.println("To: " + m.to.email);
        System.out.println("From: " + m.from.name + " (" + m.from.phone + ")");
        System.out.println("Date: " + m.time);
        System.out.println("Subject: " + m.subject);
        if (m.file != null) {
            System.out.println("Attachment: " + m.fileName + " (" + m.file.length + " bytes)");
        }
        System.out.println();
        System.out.println(m.text);
        System.out.println(".");
    }
}
