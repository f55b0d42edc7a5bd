/*
 * Builds one back end per test JVM on the first get(). It starts an in-memory MongoDB, a GraphStub
 * and an Azurite process on free ports, then writes a properties file that points the gateway at
 * them. It then loads the Spring context and pauses every trigger. Tests call reset() to clear
 * data, set() to change a setting on disk, and startJob with awaitJob, or runJob, to fire a job. A
 * job listener links runs fired with triggerJob to the latches of the Run registered for that job
 * key.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.parablu.pcbd.domain.Cloud;
import com.pg.dao.UtilDao;
import com.pg.helper.constant.PCHelperConstant;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import stubs.GraphStub;

/**
 * The back end as the program joins it (applicationContext.xml, its services and scheduler), run
 * against an in-process MongoDB, the sign-in and Graph stand-in and Azurite, with a settings file
 * of its own (pg.config) whose folders lie in a temporary folder. The jobs' own triggers are
 * paused: a test fires a job through the scheduler by its trigger name.
 */
public final class TestBackend {

  /**
   * Name that reset gives cloud 1; the blob mount folder path is built from it.
   */
  public static final String CLOUD_NAME = "pgcloud";

  /**
   * Created once under get's lock and kept for the rest of the JVM.
   */
  private static TestBackend instance;

  public final Path home;
  public final GraphStub graph;
  public final int blobPort;
  public final ClassPathXmlApplicationContext context;
  public final Scheduler scheduler;
  public final UtilDao dao;
  private final Path config;
  private final Properties settings = new Properties();
  /**
   * Latest Run per job key: startJob replaces any earlier entry, so each job is tracked for one
   * firing at a time.
   */
  private final Map<JobKey, Run> runs = new ConcurrentHashMap<>();

  /**
   * started opens when the fired job begins and its worker thread is recorded; finished opens once
   * the job has returned.
   */
  private static final class Run {
    final CountDownLatch started = new CountDownLatch(1);
    final CountDownLatch finished = new CountDownLatch(1);
    /**
     * Written by the listener on a scheduler thread, read by startJob on the test thread.
     */
    volatile Thread thread;
  }

  public static synchronized TestBackend get() throws Exception {
    if (instance == null) {
      instance = new TestBackend();
    }
    return instance;
  }

  private TestBackend() throws Exception {
    home = Files.createTempDirectory("pg-backend-test");
    MongoServer mongo = new MongoServer(new MemoryBackend());
    InetSocketAddress mongoAddress = mongo.bind();
    graph = new GraphStub(0, home.resolve("graph"));
    // Port 0 lets the system pick a free port, which is released at once for Azurite to bind.
    try (ServerSocket socket = new ServerSocket(0)) {
      blobPort = socket.getLocalPort();
    }
    File azuriteBin = new File("stubs/node_modules/.bin/azurite-blob");
    // Fails early with the install hint when the Azurite binary is not under stubs.
    assertTrue(azuriteBin.canExecute(), "Azurite is missing: run npm ci --prefix stubs");
    Process azurite = new ProcessBuilder(azuriteBin.getPath(), "--blobHost", "127.0.0.1", "--blobPort",
        String.valueOf(blobPort), "--location", home.resolve("azurite").toString(), "--disableTelemetry",
        "--skipApiVersionCheck", "--silent").redirectErrorStream(true)
        .redirectOutput(home.resolve("azurite.log").toFile()).start();
    // The hook stops Azurite, the Graph server and MongoDB at JVM exit, because the shared
    // instance is not closed anywhere else in this class.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      azurite.destroy();
      graph.stop();
      mongo.shutdownNow();
    }));
    // Waits up to 30 s until Azurite accepts a socket connection, before the settings and context
    // that point at it are built.
    waitFor(() -> {
      try (Socket socket = new Socket("127.0.0.1", blobPort)) {
        return true;
      } catch (Exception e) {
        return false;
      }
    }, 30);

    // The packaged settings are the base; only the endpoints and folders below are replaced.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(PCHelperConstant.PROPERTY_FILE)) {
      settings.load(in);
    }
    settings.setProperty("mongoUri", "mongodb://127.0.0.1:" + mongoAddress.getPort() + "/parablu");
    settings.setProperty("loginUrl", "http://127.0.0.1:" + graph.getPort());
    settings.setProperty("graphUrl", "http://127.0.0.1:" + graph.getPort() + "/v1.0");
    // Only the port changes; if the packaged string lacks ":10000/", replace leaves it as it was.
    settings.setProperty("azureBlobConnectionString",
        settings.getProperty("azureBlobConnectionString").replace(":10000/", ":" + blobPort + "/"));
    // The trailing slash is needed because updateblobFuseDeatils appends the cloud name with no
    // separator.
    settings.setProperty("parabluFolderBasePath", home.resolve("parablu") + "/");
    settings.setProperty("paracloudMountPoint", home.resolve("paracloud").toString());
    settings.setProperty("mntTempChunkPath", home.resolve("parablu/tmp-chunk").toString());
    settings.setProperty("moveFileFromBkpToLocalInterval", "200");
    config = home.resolve("privacygateway.properties");
    // The file must be named and written before the context is created, since the gateway reads
    // its settings through this system property.
    System.setProperty(PCHelperConstant.CONFIG_PROPERTY, config.toString());
    saveSettings();

    context = new ClassPathXmlApplicationContext("applicationContext.xml");
    scheduler = context.getBean(Scheduler.class);
    dao = context.getBean(UtilDao.class);
    // Pausing every trigger stops jobs from firing on their schedules; triggerJob still runs them
    // through a new one-shot trigger.
    for (TriggerKey trigger : scheduler.getTriggerKeys(GroupMatcher.anyTriggerGroup())) {
      scheduler.pauseTrigger(trigger);
    }
    scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
      @Override
      public String getName() {
        return "testBackend";
      }

      @Override
      public void jobToBeExecuted(JobExecutionContext job) {
        // Only runs that startJob registered and that triggerJob fired count; a job fired by its
        // own trigger is ignored.
        Run run = runs.get(job.getJobDetail().getKey());
        if (run != null && isManual(job)) {
          run.thread = Thread.currentThread();
          run.started.countDown();
        }
      }

      @Override
      public void jobWasExecuted(JobExecutionContext job, JobExecutionException e) {
        Run run = runs.get(job.getJobDetail().getKey());
        if (run != null && isManual(job)) {
          run.finished.countDown();
        }
      }
    });
  }

  /** Scheduler.triggerJob names its trigger MT_...; the jobs' own triggers are paused anyway. */
  private static boolean isManual(JobExecutionContext job) {
    return job.getTrigger().getKey().getName().startsWith("MT_");
  }

  /** Empties the database and the gateway's folders, then stores cloud 1 (no licence features). */
  public void reset() throws Exception {
    // Drops the whole database, cloud included, before cloud 1 is stored again.
    dao.getDb().drop();
    for (String folder : new String[] {"parablu", "paracloud", "graph"}) {
      // Each folder is deleted and recreated empty.
      FileUtils.deleteDirectory(home.resolve(folder).toFile());
      Files.createDirectories(home.resolve(folder));
    }
    Cloud cloud = new Cloud();
    cloud.setCloudId(1);
    cloud.setCloudName(CLOUD_NAME);
    dao.save(cloud);
  }

  public void set(String key, String value) throws Exception {
    // Every setting is rewritten to the file at once.
    settings.setProperty(key, value);
    saveSettings();
  }

  private void saveSettings() throws Exception {
    try (OutputStream out = new FileOutputStream(config.toFile())) {
      settings.store(out, "test settings");
    }
  }

  /** Fires the job of this trigger through the scheduler; answers its worker thread once it runs. */
  public Thread startJob(String triggerName) throws Exception {
    // Quartz answers null for an unknown trigger name, which makes this throw
    // NullPointerException.
    JobKey job = scheduler.getTrigger(TriggerKey.triggerKey(triggerName)).getJobKey();
    Run run = new Run();
    // The Run is registered before triggerJob, so the listener cannot miss the job's start.
    runs.put(job, run);
    scheduler.triggerJob(job);
    // Waits up to 30 s for the job to begin; a test can inspect the returned thread, e.g. with
    // isSleeping.
    assertTrue(run.started.await(30, TimeUnit.SECONDS), triggerName + " did not start");
    return run.thread;
  }

  /** Waits until the job that startJob fired has returned and its one-shot trigger is gone. */
  public void awaitJob(String triggerName) throws Exception {
    JobKey job = scheduler.getTrigger(TriggerKey.triggerKey(triggerName)).getJobKey();
    // Needs the Run from a preceding startJob for this job, or runs.get answers null; the job gets
    // 120 s to return.
    assertTrue(runs.get(job).finished.await(120, TimeUnit.SECONDS), triggerName + " did not finish");
    // The MT_ trigger can outlive the job's return, so this waits up to 10 s more until none is
    // left, and the next startJob starts clean.
    waitFor(() -> {
      try {
        return scheduler.getTriggersOfJob(job).stream().noneMatch(t -> t.getKey().getName().startsWith("MT_"));
      } catch (Exception e) {
        return false;
      }
    }, 10);
  }

  /** Fires the job of this trigger through the scheduler and waits until it has run. */
  public void runJob(String triggerName) throws Exception {
    startJob(triggerName);
    awaitJob(triggerName);
  }

  /** A job instance given the services of the scheduler context, as QuartzJobBean gives them. */
  public <T> T newJob(Class<T> jobClass) throws Exception {
    // Needs a no-argument constructor that reflection can call.
    T job = jobClass.getDeclaredConstructor().newInstance();
    // Each scheduler-context entry is set as the bean property of the same name; true skips
    // entries the job has no property for.
    PropertyAccessorFactory.forBeanPropertyAccess(job)
        .setPropertyValues(new MutablePropertyValues(scheduler.getContext()), true);
    return job;
  }

  /** Collects what the logger of this class logs from now on. */
  public static List<String> captureLog(Class<?> loggerClass) {
    List<String> lines = new CopyOnWriteArrayList<>();
    // The appender stays on the logger for the rest of the run, so each call adds another
    // collecting list.
    AbstractAppender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        // Only the formatted message is kept, without level or exception.
        lines.add(event.getMessage().getFormattedMessage());
      }
    };
    appender.start();
    ((org.apache.logging.log4j.core.Logger) LogManager.getLogger(loggerClass)).addAppender(appender);
    return lines;
  }

  public <T> T bean(Class<T> type) {
    return context.getBean(type);
  }

  /** Whether this job's thread waits in Thread.sleep (a job's "wait and retry"). */
  public static boolean isSleeping(Thread thread) {
    // Looks at the top frame only: true while the thread is inside Thread.sleep. A thread that is
    // not started or has ended has an empty stack and answers false.
    StackTraceElement[] stack = thread.getStackTrace();
    return stack.length > 0 && "java.lang.Thread".equals(stack[0].getClassName())
        && stack[0].getMethodName().startsWith("sleep");
  }

  public static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
    // Checks before each wait, so a condition that is already true returns at once. Otherwise it
    // polls every 100 ms and fails the test once the deadline passes.
    long end = System.currentTimeMillis() + seconds * 1000L;
    while (!condition.getAsBoolean()) {
      assertTrue(System.currentTimeMillis() < end, "condition not met in " + seconds + " s");
      Thread.sleep(100);
    }
  }
}
