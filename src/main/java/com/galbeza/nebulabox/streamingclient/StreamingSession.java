/*
 * Client-side session that connects out to a host and owns one primary client plus its sub
 * clients. The seven-argument constructor creates a TransitClient in mode 4 over raw TCP. The
 * six-argument constructor creates a PrimaryClient in mode 1 when direct and mode 2 otherwise. On
 * a non-transit login, the session opens sub channels up to player.getTcpChannels(). Transit sub
 * channels are added only through addSubChannel. start copies the session's isWebSocket flag to
 * the primary before starting it.
 */
package com.galbeza.nebulabox.streamingclient;

import com.galbeza.nebulabox.PlayerActivity;

import java.util.ArrayList;

public class StreamingSession extends BaseStreamingSession {
    public boolean isWebSocket = true;
    private String host;
    private int port;
    private ArrayList<BaseClient> subClients = new ArrayList<BaseClient>();
    private String ticket, jointId;

    public StreamingSession(PlayerActivity player, String host, int port, String orderId, String cl_userId, String ticket, String jointId) {
        this.player = player;
        this.orderId = orderId;
        this.cl_userId = cl_userId;
        this.host = host;
        this.port = port;
        this.jointId = jointId;
        this.ticket = ticket;
        this.isWebSocket = false;
        // ticket and jointId are assigned above because this call passes them to TransitClient.
        createPrimaryClient(true, false);
    }

    public StreamingSession(PlayerActivity player, boolean isDirect, String host, int port, String orderId, String cl_userId) {
        this.player = player;
        this.orderId = orderId;
        this.cl_userId = cl_userId;
        this.host = host;
        this.port = port;
        createPrimaryClient(false, isDirect);
    }

    private void createPrimaryClient(boolean transit, boolean isDirect) {
        if (transit) {
            primary = new TransitClient(this, player, host, port, orderId, cl_userId, ticket, jointId);
            streamingConnectionMode = 4;
        } else {
            primary = new PrimaryClient(this, player, host, port, orderId, cl_userId);
            streamingConnectionMode = isDirect ? 1 : 2;
        }
        primary.disconnected = () -> {
            if (disconnected != null) disconnected.run();
        };
        primary.reconnecting = (t) -> {
            if (reconnecting != null) reconnecting.run(t);
        };
        primary.reconnectionSuccess = () -> {
            if (reconnectionSuccess != null) reconnectionSuccess.run();
        };
        primary.reconnectionFailure = () -> {
            if (reconnectionFailure != null) reconnectionFailure.run();
        };
        // The play id is stored for both kinds of session, but sub channels are opened
        // automatically only for non-transit sessions.
        primary.setOnLoginSuccessfulListener((client, playId) -> {
            this.playId = playId;
            if (!transit)
                openSubChannel(playId);
        });
    }

    @Override
    public boolean start() {
        // The session's flag replaces whatever the client set for itself, including
        // TransitClient's own false.
        primary.isWebSocket = isWebSocket;
        if (primary.start())
            return super.start();
        return false;
    }

    private void openSubChannel(String playId) {
        player.runOnUiThread(() -> {
            if (primary == null) return; // closed before this ran
            // Tops up to the configured count. With getTcpChannels() at 3 and one sub client
            // already present, two are created. A repeated login at full count creates none.
            for (int i = subClients.size(); i < player.getTcpChannels(); i++) {
                BaseClient client = new SubClient(this, player, host, port, orderId, cl_userId);
                subClients.add(client);
                client.isWebSocket = isWebSocket;
                client.start();
            }
        });
    }

    public void addSubChannel(String jointId) {
        // Each call adds and starts one more sub client; no limit is applied.
        BaseClient client = new TransitSubClient(this, player, host, port, orderId, cl_userId, ticket, jointId);
        subClients.add(client);
        client.isWebSocket = isWebSocket;
        client.start();
    }

    @Override
    public void close() {
        super.close();
        if (primary != null) {
            primary.close();
            // Setting primary to null makes a still-pending openSubChannel runnable return without
            // creating clients.
            primary = null;
        }
        for (BaseClient c : subClients)
            c.close();
        subClients.clear();
    }
}
