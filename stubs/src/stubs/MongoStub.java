/*
 * STAND-IN for MongoDB, not the real server: mongo-java-server with its in-memory backend,
 * listening on 127.0.0.1:27017 (or the port given as first argument). Its data is lost when it
 * stops. Started by stubs/start.sh for a run by hand.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStub {

  public static void main(String[] args) {
    MongoServer server = new MongoServer(new MemoryBackend());
    server.bind("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
    System.out.println("MongoDB stand-in listening on " + server.getLocalAddress());
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
  }
}
