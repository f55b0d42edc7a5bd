/*
 * Keeps one process-wide instance, created when the class loads, that tracks upload work. It holds
 * two concurrent sets: one records files being uploaded, so a file is claimed only once, and the
 * other records parent file ids still in progress. A thread pool is built lazily on first request
 * and sized from the configured thread limit.
 */
package com.pg.timer;

import com.pg.domain.FileInfo;
import com.pg.helper.constant.PCHelperConstant;
import com.pg.service.UtilService;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileThreadUtil {
    
    private UtilService utilService;
    
    private static FileThreadUtil singleton = new FileThreadUtil();
    
    private static Logger logger = LogManager.getLogger(FileThreadUtil.class);
    
    /**
     * Membership relies on how FileInfo defines equals and hashCode.
     */
    private Set<FileInfo> filesInProgress = ConcurrentHashMap.newKeySet();
    
    private Set<String> parentFilesInProgress = ConcurrentHashMap.newKeySet();
    
    ThreadPoolExecutor executor=null;

    private FileThreadUtil() {}
    
    public void setUtilService(UtilService utilService) {
        this.utilService = utilService;
    }

    public static FileThreadUtil getInstance() {
        return singleton;
    }
    
    public boolean isFileReadyForUpload(FileInfo fileInfo) {
        // The set's add is atomic, so of two threads offering an equal FileInfo only one gets
        // true.
        if (filesInProgress.add(fileInfo)) {
            return true;
        }
        return false;
    }
    
    public void removeFileFromProgressList(FileInfo fileInfo) {
        filesInProgress.remove(fileInfo);
    }
    
    public void addFile(String fileId) {
        if (!parentFilesInProgress.contains(fileId)) {
            parentFilesInProgress.add(fileId);
        }
    }
    
    public void removeFile(String fileId) {
        if(parentFilesInProgress.contains(fileId)) {
            parentFilesInProgress.remove(fileId);
         }
    }
    
    /**
     * Returns true whenever the id is not tracked, including ids that were never added.
     */
    public boolean isParentFileUploaded(String fileId) {
        if (!parentFilesInProgress.contains(fileId)) {
            return true;
        }
        return false;
    }

    public ThreadPoolExecutor getExecutor() {
        
        // The limit is read on every call but is used only when the pool is first created.
        long threadSize = PCHelperConstant.getThreadLimit();
        
        if(executor==null)
        {
                logger.debug(" executor is null");
                 BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(100);
                 // Uses core threads = limit and max = limit + 10, with a 100-slot queue and zero
                 // keep-alive. With limit 5, up to 5 threads run and 100 tasks queue. Threads 6 to
                 // 15 start only once the queue is full. A task arriving while 15 run and 100 wait
                 // is rejected by the default policy.
                 executor =  new ThreadPoolExecutor((int)threadSize, (int)threadSize+10, 0, TimeUnit.MILLISECONDS, queue);

                 logger.debug(" NEWEXECUTOR CREATED>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        else{
            logger.debug(" NEWEXECUTOR already assigned>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        }
        
        return executor;
        
    }
  
}
