// Stand-in for a Janus-style video-room server (SFU), part of the stand-in IM server: rooms guarded by a
// pin, a session and publisher handle per member, a subscriber handle per subscribed feed, each handle
// with its own stand-in peer connection; a publisher's audio is passed on to every subscriber of its feed,
// and when a publisher's connection is lost, the subscriber connections of its feed are hung up.
package imserver;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionFactory;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;
import dev.onvoid.webrtc.media.audio.AudioDeviceModule;
import dev.onvoid.webrtc.media.audio.AudioTrack;
import dev.onvoid.webrtc.media.audio.JavaAudioDevice;
import dev.onvoid.webrtc.media.video.VideoTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

class Conference {
    interface EventSender {
        void send(String userId, long sessionId, JSONObject data);
    }

    private static class Room {
        final String id;
        final String pin;
        final Map<String, Member> members = new LinkedHashMap<>();

        Room(String id, String pin) {
            this.id = id;
            this.pin = pin;
        }
    }

    private static class Member {
        final long sessionId;
        final long handleId;
        final String userId;
        Room room;
        JSONArray streams;
        RTCPeerConnection publisher;
        final Map<Long, Subscriber> subscriptions = new HashMap<>();
        /** Events wait here until the member has used its session id, as a long poll would. */
        List<JSONObject> pendingEvents = new ArrayList<>();

        Member(long sessionId, long handleId, String userId) {
            this.sessionId = sessionId;
            this.handleId = handleId;
            this.userId = userId;
        }
    }

    private static class Subscriber {
        final Member feed;
        final BlockingQueue<byte[]> audio = new ArrayBlockingQueue<>(50);
        RTCPeerConnection connection;

        Subscriber(Member feed) {
            this.feed = feed;
        }
    }

    private final EventSender events;
    private final AtomicLong ids = new AtomicLong(1000);
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<Long, Member> sessions = new HashMap<>();

    Conference(EventSender events) {
        this.events = events;
    }

    /** Answers a request; a refused one throws IllegalArgumentException. */
    synchronized JSONObject handle(String userId, String request, long sessionId, String roomId, String data) {
        JSONObject body = parse(data);
        switch (request) {
            case "create_room":
                if (rooms.containsKey(roomId)) {
                    throw new IllegalArgumentException("room " + roomId + " exists");
                }
                Member creator = newMember(userId);
                creator.room = new Room(roomId, (String) body.get("pin"));
                rooms.put(roomId, creator.room);
                return reply(creator, "created");
            case "join_pub":
                return joinPublisher(userId, body, room(roomId, (String) body.get("pin")));
            case "message":
                JSONObject message = (JSONObject) body.get("body");
                JSONObject jsep = (JSONObject) body.get("jsep");
                if ("configure".equals(message.get("request"))) {
                    return configure(session(sessionId), (String) jsep.get("sdp"));
                } else if ("start".equals(message.get("request"))) {
                    return start(session(sessionId), (Long) body.get("handle_id"), (String) jsep.get("sdp"));
                }
                throw new IllegalArgumentException("unknown message " + message.get("request"));
            case "join_sub":
                Member member = session(sessionId);
                room(member.room.id, (String) body.get("pin"));
                return joinSubscriber(member, (String) body.get("feed"), (JSONArray) body.get("streams"));
            case "trickle":
            case "keepalive":
                return reply(session(sessionId), "ack");
            case "leave":
                return leave(session(sessionId), Boolean.TRUE.equals(body.get("destroy")));
            default:
                throw new IllegalArgumentException("unknown request " + request);
        }
    }

    private JSONObject joinPublisher(String userId, JSONObject body, Room room) {
        Long sessionId = (Long) body.get("session_id");
        Member member = sessionId != null && sessions.containsKey(sessionId) ? session(sessionId) : newMember(userId);
        JSONArray publishers = new JSONArray();
        JSONArray attendees = new JSONArray();
        for (Member other : room.members.values()) {
            JSONObject entry = new JSONObject();
            entry.put("id", other.userId);
            if (other.streams != null) {
                entry.put("streams", other.streams);
                publishers.add(entry);
            } else {
                attendees.add(entry);
            }
        }
        JSONObject joining = new JSONObject();
        joining.put("id", userId);
        broadcast(room, null, "joining", joining);
        member.room = room;
        room.members.put(userId, member);
        JSONObject reply = reply(member, "joined");
        JSONObject data = (JSONObject) reply.get("data");
        data.put("room", room.id);
        data.put("publishers", publishers);
        data.put("attendees", attendees);
        return reply;
    }

    /** Answers the member's offer with a connection that receives its feed; the feed's streams come from the offer. */
    private JSONObject configure(Member member, String offer) {
        if (member.publisher != null) {
            member.publisher.close();
        }
        member.publisher = newConnection(new Relay(member, null), () -> hangUpSubscribers(member));
        JSONObject reply = reply(member, "event");
        ((JSONObject) reply.get("data")).put("configured", "ok");
        reply.put("jsep", negotiate(member.publisher, offer));
        JSONArray streams = new JSONArray();
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=")) {
                JSONObject stream = new JSONObject();
                stream.put("type", line.substring(2, line.indexOf(' ')));
                streams.add(stream);
            } else if (line.startsWith("a=mid:")) {
                ((JSONObject) streams.get(streams.size() - 1)).put("mid", line.substring(6));
            }
        }
        member.streams = streams;
        JSONObject publisher = new JSONObject();
        publisher.put("id", member.userId);
        publisher.put("streams", streams);
        JSONArray publishers = new JSONArray();
        publishers.add(publisher);
        broadcast(member.room, member, "publishers", publishers);
        return reply;
    }

    /** Offers the asked streams of a feed on a new subscriber handle. */
    private JSONObject joinSubscriber(Member member, String feedId, JSONArray asked) {
        Member feed = member.room.members.get(feedId);
        if (feed == null || feed.streams == null) {
            throw new IllegalArgumentException("no feed " + feedId);
        }
        Subscriber subscriber = new Subscriber(feed);
        long handleId = ids.incrementAndGet();
        subscriber.connection = newConnection(new Relay(null, subscriber), () -> {
        });
        for (Object stream : asked) {
            for (Object published : feed.streams) {
                JSONObject p = (JSONObject) published;
                if (p.get("mid").equals(((JSONObject) stream).get("mid"))) {
                    subscriber.connection.addTrack("audio".equals(p.get("type")) ? new AudioTrack() : new VideoTrack(), List.of(feedId));
                }
            }
        }
        member.subscriptions.put(handleId, subscriber);
        RTCSessionDescription[] offer = new RTCSessionDescription[1];
        subscriber.connection.createOffer(new RTCOfferOptions(), created(description -> offer[0] = description));
        subscriber.connection.setLocalDescription(offer[0], applied());
        JSONObject reply = reply(member, "attached");
        reply.put("handle_id", handleId);
        ((JSONObject) reply.get("data")).put("id", feedId);
        reply.put("jsep", jsep("offer", offer[0].sdp));
        return reply;
    }

    private JSONObject start(Member member, long handleId, String answer) {
        Subscriber subscriber = member.subscriptions.get(handleId);
        if (subscriber == null) {
            throw new IllegalArgumentException("no subscriber handle " + handleId);
        }
        subscriber.connection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.ANSWER, answer), applied());
        JSONObject reply = reply(member, "event");
        ((JSONObject) reply.get("data")).put("started", "ok");
        return reply;
    }

    private JSONObject leave(Member member, boolean destroy) {
        Room room = member.room;
        close(member);
        room.members.remove(member.userId);
        hangUpSubscribers(member);
        if (destroy) {
            rooms.remove(room.id);
            for (Member other : new ArrayList<>(room.members.values())) {
                send(other, videoroom("destroyed"));
                close(other);
            }
        } else {
            broadcast(room, null, "leaving", member.userId);
        }
        JSONObject reply = reply(member, "event");
        ((JSONObject) reply.get("data")).put("leaving", "ok");
        return reply;
    }

    /** Closes and drops, on the server's side, every subscriber connection of the member's feed. */
    private synchronized void hangUpSubscribers(Member feed) {
        for (Member other : feed.room.members.values()) {
            other.subscriptions.values().removeIf(subscriber -> {
                if (subscriber.feed == feed) {
                    subscriber.connection.close();
                    return true;
                }
                return false;
            });
        }
    }

    private void close(Member member) {
        sessions.remove(member.sessionId);
        if (member.publisher != null) {
            member.publisher.close();
        }
        for (Subscriber subscriber : member.subscriptions.values()) {
            subscriber.connection.close();
        }
    }

    private Room room(String roomId, String pin) {
        Room room = rooms.get(roomId);
        if (room == null || !room.pin.equals(pin)) {
            throw new IllegalArgumentException(room == null ? "no room " + roomId : "wrong pin for room " + roomId);
        }
        return room;
    }

    /** The member of a session id that a request used; from now on its events go out at once. */
    private Member session(long sessionId) {
        Member member = sessions.get(sessionId);
        if (member == null) {
            throw new IllegalArgumentException("no session " + sessionId);
        }
        if (member.pendingEvents != null) {
            member.pendingEvents.forEach(data -> events.send(member.userId, member.sessionId, data));
            member.pendingEvents = null;
        }
        return member;
    }

    private void send(Member member, JSONObject data) {
        if (member.pendingEvents != null) {
            member.pendingEvents.add(data);
        } else {
            events.send(member.userId, member.sessionId, data);
        }
    }

    private Member newMember(String userId) {
        Member member = new Member(ids.incrementAndGet(), ids.incrementAndGet(), userId);
        sessions.put(member.sessionId, member);
        return member;
    }

    /** Sends an event to every member of the room but the one given. */
    private void broadcast(Room room, Member except, String key, Object value) {
        for (Member other : room.members.values()) {
            if (other != except) {
                JSONObject data = videoroom("event");
                data.put(key, value);
                send(other, data);
            }
        }
    }

    private static JSONObject reply(Member member, String videoroom) {
        JSONObject reply = new JSONObject();
        reply.put("session_id", member.sessionId);
        reply.put("handle_id", member.handleId);
        reply.put("data", videoroom(videoroom));
        return reply;
    }

    private static JSONObject videoroom(String videoroom) {
        JSONObject data = new JSONObject();
        data.put("videoroom", videoroom);
        return data;
    }

    private static JSONObject jsep(String type, String sdp) {
        JSONObject jsep = new JSONObject();
        jsep.put("type", type);
        jsep.put("sdp", sdp);
        return jsep;
    }

    private static JSONObject parse(String data) {
        try {
            return data == null ? new JSONObject() : (JSONObject) new JSONParser().parse(data);
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad data " + data);
        }
    }

    /** A server-side connection; lost runs when it reports DISCONNECTED or FAILED. */
    private static RTCPeerConnection newConnection(JavaAudioDevice device, Runnable lost) {
        return new PeerConnectionFactory(new AudioDeviceModule(device)).createPeerConnection(new RTCConfiguration(), new PeerConnectionObserver() {
            @Override
            public void onIceCandidate(RTCIceCandidate candidate) {
            }

            @Override
            public void onIceConnectionChange(RTCIceConnectionState state) {
                if (state == RTCIceConnectionState.DISCONNECTED || state == RTCIceConnectionState.FAILED) {
                    lost.run();
                }
            }
        });
    }

    /** Applies a remote offer and answers it. */
    private static JSONObject negotiate(RTCPeerConnection connection, String offer) {
        RTCSessionDescription[] answer = new RTCSessionDescription[1];
        connection.setRemoteDescription(new RTCSessionDescription(RTCSdpType.OFFER, offer), applied());
        connection.createAnswer(new RTCAnswerOptions(), created(description -> answer[0] = description));
        connection.setLocalDescription(answer[0], applied());
        return jsep("answer", answer[0].sdp);
    }

    private static CreateSessionDescriptionObserver created(Consumer<RTCSessionDescription> created) {
        return new CreateSessionDescriptionObserver() {
            @Override
            public void onSuccess(RTCSessionDescription description) {
                created.accept(description);
            }

            @Override
            public void onFailure(String error) {
                throw new IllegalArgumentException(error);
            }
        };
    }

    private static SetSessionDescriptionObserver applied() {
        return new SetSessionDescriptionObserver() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(String error) {
                throw new IllegalArgumentException(error);
            }
        };
    }

    /**
     * The audio device of a server-side connection: a publisher's connection passes what it plays
     * out to the subscribers of its feed; a subscriber's connection records what was passed to it.
     */
    private class Relay implements JavaAudioDevice {
        private final Member publisher;
        private final Subscriber subscriber;

        Relay(Member publisher, Subscriber subscriber) {
            this.publisher = publisher;
            this.subscriber = subscriber;
        }

        @Override
        public void playoutData(byte[] audioData, int samples) {
            synchronized (Conference.this) {
                for (Member member : publisher.room.members.values()) {
                    for (Subscriber s : member.subscriptions.values()) {
                        if (s.feed == publisher) {
                            s.audio.offer(audioData);
                        }
                    }
                }
            }
        }

        @Override
        public void fetchRecordData(byte[] audioData, int bytesPerSample, int channels, int samplesPerSec, int samples, int estimatedClockMs) {
            byte[] received = subscriber.audio.poll();
            if (received != null) {
                System.arraycopy(received, 0, audioData, 0, Math.min(received.length, audioData.length));
            }
        }

        @Override
        public int InitPlayout() {
            return 0;
        }

        @Override
        public int StopPlayout() {
            return 0;
        }

        @Override
        public int InitRecording() {
            return 0;
        }

        @Override
        public int StartRecording() {
            return 0;
        }

        @Override
        public int StopRecording() {
            return 0;
        }

        @Override
        public int Terminate() {
            return 0;
        }
    }
}
