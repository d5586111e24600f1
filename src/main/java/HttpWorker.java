/*
 * Runs a background thread that exchanges SaveData messages with a server over HTTP. Callers queue
 * outgoing messages with enqueue; on each cycle run calls sendNext, which takes at most one queued
 * message and POSTs it to "login" while no session exists or to "in" otherwise, or, with nothing
 * queued and a session present, polls "in?id=" with a GET. readReply turns each 200 response body
 * into a SaveData on the incoming queue for takeReply, and run turns any failure into a reply
 * holding the exception text. The static enabled flag gates every public operation, and one shared
 * instance carries the session state and the byte counters.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpWorker implements Runnable {

    /**
     * While false, start, requestStop, enqueue, requestReset and takeReply do nothing or return
     * null, and run's loop exits at its next check.
     */
    public static boolean enabled = false;
    public static HttpWorker instance = new HttpWorker();
    public Vector outgoing;
    public Vector incoming;
    public String loginName	= "";
    public String baseUrl;
    public static int bytesReceived = 0;
    public static int bytesSent = 0;
    /**
     * A fixed per-request and per-reply estimate added to the byte counters, so a 30-byte POST
     * adds 150 to bytesSent.
     */
    public static int overheadBytes = 120;
    /**
     * -2 means no session, which makes needsLogin true; a reset in sendNext sets it back to -2.
     */
    public int sessionId;
    public int loginSessionId;
    public int pollIntervalMs;
    public long lastPollStart;
    public long lastPollDuration;
    /**
     * Starts true; run checks it only between cycles, so a stop takes effect after the current
     * request and the sleep that follows it.
     */
    public boolean stopped;
    public boolean resetRequested;
    /**
     * Set while waitForWorker waits, so replies that arrive during shutdown are built and counted
     * but not queued; start clears it.
     */
    public boolean discardReplies;
    private Thread worker;

    public HttpWorker() {
        outgoing = new Vector();
        incoming = new Vector();
        loginName = "";
        baseUrl = "";
        sessionId = -2;
        loginSessionId = -2;
        pollIntervalMs = 3000;
        lastPollStart = System.currentTimeMillis();
        lastPollDuration = 0;
        stopped = true;
        resetRequested = false;
    }

    /**
     * Does not ask the loop to stop. It blocks until run returns on its own, retrying the join
     * after an interruption, then drops the thread reference.
     */
    public void waitForWorker() {
        if (worker == null) {
            return;
        }

        while (true) {
        	if (!worker.isAlive())
        		break;
            try {
                discardReplies = true;
                worker.join();	// Wait for the worker thread to end.
            } catch (InterruptedException e) {
            	e.printStackTrace();
                continue;
            }
        }
        worker = null;
    }

    /**
     * Each call creates a new thread without checking for a running one, so SplashScreen calls
     * waitForWorker before restarting.
     */
    public void start() {
        if (!enabled)
        	return;
        
        discardReplies = false;
        lastPollStart = System.currentTimeMillis();
        stopped = false;
        worker = null;
        worker = new Thread(this);
        worker.start();
    }

    public void requestStop() {
        if (enabled)
        	stopped = true;
    }

    public void enqueue(SaveData sd) {
        if (enabled)
        	outgoing.addElement(sd);
    }

    public synchronized boolean needsLogin() {
        return sessionId == -2 || loginName.equals("");
    }

    /**
     * Removes the oldest queued message under the instance lock, or returns null when the queue is
     * empty.
     */
    private synchronized SaveData dequeue() {
        if (outgoing.size() > 0) {
            SaveData outgoingData = (SaveData) outgoing.elementAt(0);
            outgoing.removeElement(outgoingData);
            return outgoingData;
        }
        return null;
    }

    /**
     * Sends the whole body before returning, and readReply reads the response afterwards.
     * bytesSent is counted before the write, so a failed write is still counted. On failure the
     * connection is closed and the exception is passed on.
     */
    private static HttpConnection openPost(byte[] bytesToPost, String postUrl) throws Exception {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(postUrl);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("Content-Type","application/octet-stream");
            connection.setRequestProperty("ms-ua", "nokia/6310i");
            connection.setRequestProperty("Content-Length", Integer.toString(bytesToPost.length));
            bytesSent += bytesToPost.length + overheadBytes;
            OutputStream stream = connection.openOutputStream();
            stream.write(bytesToPost);
            stream.close();
        } catch (Exception e) {
            if (connection != null)
            	connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * A GET has no body, so only the overhead estimate is counted.
     */
    private static HttpConnection openGet(String getUrl) throws Exception {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(getUrl);
            bytesSent += overheadBytes;
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Connection", "close");
            connection.setRequestProperty("ms-ua", "nokia/6310i");
        } catch (Exception e) {
            if (connection != null)
            	connection.close();
            throw e;
        }
        return connection;
    }

    /**
     * Returns replies oldest first, including the error replies that run adds.
     */
    public SaveData takeReply() {
        if (!enabled)
    		return null;
        
        if (incoming.size() == 0)
        	return null;
        SaveData incomingData = (SaveData) incoming.elementAt(0);
        incoming.removeElement(incomingData);
        return incomingData;
    }

    /**
     * Both the success path and the failure path close the stream and the connection; any
     * exception reaches run.
     */
    private void readReply(HttpConnection connection) throws Exception {
    	
        DataInputStream stream = null;
        try {
            stream = connection.openDataInputStream();
            // Any status other than 200 abandons the reply, and run queues an error reply instead.
            int responseCode = connection.getResponseCode();
            if (responseCode != 200)
                throw new Exception("Network error: " + responseCode);
            // When the header has no length, getLength gives -1, so remaining stays negative and
            // is never decremented, and the loop reads 512-byte chunks until end of stream. With a
            // length of 1200 it reads 512, 512 and then 176, and stops at zero.
            int contentLength = (int)connection.getLength();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int remaining = contentLength;
            int read;
            
            // Reads the entire reply body.
            while (remaining != 0 && (read = stream.read(chunk, 0, (remaining > 0 && remaining < chunk.length) ? remaining : chunk.length)) != -1) {
                body.write(chunk, 0, read);
                if (remaining > 0)
                    remaining -= read;
            }
            // A stream that ends before the declared length leaves remaining above zero, and the
            // reply is rejected.
            if (remaining > 0)
                throw new EOFException();
            
            bytesReceived += body.size() + overheadBytes;
            byte[] bytesReceived = body.toByteArray();
            
            SaveData incomingData = new SaveData(bytesReceived);

            if (!discardReplies)
            	incoming.addElement(incomingData);

            if (stream != null)
            	stream.close();
            
            if (connection != null)
            	connection.close();
        } catch (Exception e) {
            if (stream != null)
            	stream.close();
            
            if (connection != null)
            	connection.close();
            throw e;
        }
    }

    private void sendNext() throws Exception {
    	
        // The login state is read before dequeue, so a message queued by a login request is posted
        // to "login" even if another thread sets loginName in between.
        boolean needsLogin = needsLogin();
        SaveData outgoingData = dequeue();
        
        try {
            if (outgoingData != null) {					// If there's outgoing data queued.
                byte[] bytesToPost = outgoingData.toByteArray();
                if (needsLogin)
                    readReply(openPost(bytesToPost, baseUrl + "login"));
                else
                    readReply(openPost(bytesToPost, baseUrl + "in"));
            } else if (!needsLogin) {
                readReply(openGet(baseUrl + "in?id=" + sessionId));
            }
        } finally {
            // The reset applies after this cycle's request, even a failed one, then stops the
            // loop and clears the session.
            if (resetRequested) {
                requestStop();
                resetRequested = false;
                loginName = "";
                sessionId = -2;
                loginSessionId = -2;
            }
        }
    }

    /**
     * Queues a message built from the current session id and flags the reset. sendNext applies the
     * reset after its next request, and that request may be an earlier queued message rather than
     * this one.
     */
    public void requestReset() {
        if (enabled) {
        	resetRequested = true;
        	SaveData sd = new SaveData(1, instance.sessionId, 5);
        	
        	enqueue(sd);
        }
    }

    public void run() {
        SaveData sd;
        long elapsed;
        
        while (!stopped && enabled) {
        	
            // The cycle start is taken before the fixed 200 ms pause, so the pause counts toward
            // the poll interval.
            lastPollStart = System.currentTimeMillis();
            
            try {
                Thread.sleep(200);
            } catch (Exception e) { }

            try {
                System.gc();
                sendNext();
            } catch (Exception e) {
                try {
                    // Builds a reply holding the exception text. rebuildForReading prepares it to
                    // be read back, so callers of takeReply can read it like a server reply.
                    sd = new SaveData(5, instance.sessionId, 13);
                    sd.writeString(e.toString());
                    sd.rebuildForReading();
                    incoming.addElement(sd);
                    e.printStackTrace();
                } catch (Exception exceptionError) {
                	exceptionError.printStackTrace();
                }
            }
            
            // A cycle that took 700 ms with a 3000 ms interval sleeps 2300 ms; a cycle longer than
            // the interval starts the next one at once.
            elapsed = System.currentTimeMillis() - lastPollStart;

            if (elapsed < pollIntervalMs) {
                try {
                    Thread.sleep(pollIntervalMs - elapsed);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Includes the pacing sleep; SplashScreen shows this value when the player presses
            // certain keys.
            lastPollDuration = System.currentTimeMillis() - lastPollStart;
        }
    }
}
