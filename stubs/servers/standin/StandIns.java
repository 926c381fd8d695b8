// Starts the server stand-ins together: the worker PC (WorkerServer), the centre server (CentreServer) and the
// HTTP side of the web host and centre (HttpStandIn). Stand-ins for the real servers, all on 127.0.0.1.
// Options: --account ID:PASSWORD  --version N  --version-too-low  --run-fail  --transfer-not-found
//          --refuse-direct  --back-conn-fail
package standin;

import java.util.UUID;

public class StandIns {
    public final WorkerServer worker;
    public final CentreServer centre;
    public final HttpStandIn http;

    private StandIns(WorkerServer worker, CentreServer centre, HttpStandIn http) {
        this.worker = worker;
        this.centre = centre;
        this.http = http;
    }

    public static StandIns start(String... args) throws Exception {
        String account = "100200300:123456";
        int version = 1;
        boolean tooLow = false, runFail = false, notFound = false, refuse = false, backFail = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--account": account = args[++i]; break;
                case "--version": version = Integer.parseInt(args[++i]); break;
                case "--version-too-low": tooLow = true; break;
                case "--run-fail": runFail = true; break;
                case "--transfer-not-found": notFound = true; break;
                case "--refuse-direct": refuse = true; break;
                case "--back-conn-fail": backFail = true; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        int colon = account.indexOf(':');
        WorkerServer worker = new WorkerServer(UUID.randomUUID().toString());
        CentreServer centre = new CentreServer(worker, Long.parseLong(account.substring(0, colon)), account.substring(colon + 1));
        centre.versionTooLow = tooLow;
        centre.runFail = runFail;
        centre.transferNotFound = notFound;
        centre.refuseDirect = refuse;
        centre.backConnFail = backFail;
        HttpStandIn http = new HttpStandIn(version);
        StandIns s = new StandIns(worker, centre, http);
        try {
            worker.start();
            centre.start();
            http.start();
        } catch (Exception e) {
            s.stop();
            throw e;
        }
        return s;
    }

    public void stop() {
        http.stop();
        centre.stop();
        worker.stop();
    }

    public static void main(String[] args) throws Exception {
        StandIns s = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        System.out.println("[stand-ins] centre ws://127.0.0.1:" + CentreServer.PORT + "/websocket, http 127.0.0.1:"
                + HttpStandIn.PORT + ", worker " + s.worker.deviceId() + " ws " + s.worker.wsPort() + " tcp "
                + s.worker.tcpPort() + " http " + s.worker.httpPort() + ", remote account " + s.centre.accountId
                + ":" + s.centre.accountPassword);
        Thread.currentThread().join();
    }
}
