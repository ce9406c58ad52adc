/*
 * Wraps a Curator client for a ZooKeeper ensemble as a Spring bean. afterPropertiesSet builds and
 * starts the client and destroy closes it, so every other method needs the bean initialised first.
 * Node creation and child listing call the client directly. tryLock and unLock share the locks
 * map, so a release reaches the mutex instance that acquired it. incr and subtr update a
 * distributed long counter stored at a path, and Curator exceptions are rethrown as BizException,
 * except an existing node in createPath.
 */
package cn.draleto.tower.provider.middleware;

import cn.draleto.tower.beans.exception.BizException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.atomic.AtomicValue;
import org.apache.curator.framework.recipes.atomic.DistributedAtomicLong;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Value;

public class ZookeeperProvider implements InitializingBean, DisposableBean {

    private Logger logger = LoggerFactory.getLogger(ZookeeperProvider.class);

    /**
     * The initialiser is the value used when the class is built outside Spring, as in main; under
     * Spring the injected property replaces it.
     */
    @Value("${zk.connnect.servers:localhost:2181}")
    private String servers = "localhost:2181";

    @Value("${zk.connect.retry:3}")
    private int retry = 3;

    /**
     * Null until afterPropertiesSet runs, and shared by every operation below.
     */
    private CuratorFramework client;

    // 已获取的锁, 按路径保存, 以便释放同一个锁实例
    private final ConcurrentMap<String, InterProcessSemaphoreMutex> locks = new ConcurrentHashMap<>();

    @Override
    public void afterPropertiesSet() {
        // Built after injection, so the settings above take effect.
        // Sleeps start near 1000 ms and grow, for up to retry attempts.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, retry);
        client = CuratorFrameworkFactory.newClient(servers, retryPolicy);
        client.start();
    }

    @Override
    public void destroy() {
        client.close();
    }

    /**
     * 创建节点
     *
     * @param path
     * @param data
     * @return
     */
    public boolean createPath(String path, byte[] data) {
        try {
            // The parent of path must already exist; a missing parent raises an exception here
            // that is rethrown as BizException.
            String result = client.create().forPath(path, data);
            logger.debug("create path result:{}", result);
            return true;
        } catch (Exception e) {
            // An existing node returns false instead of throwing, so callers can tell "already
            // there" apart from a real failure.
            if (e instanceof KeeperException.NodeExistsException) {
                return false;
            }
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * 获取指定节点的子节点
     *
     * @param path
     * @return
     */
    public List<String> ls(String path) {
        try {
            // Returns child names relative to path, not full paths.
            List<String> subPaths = client.getChildren().forPath(path);
            return subPaths;
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * 加锁
     *
     * @param path
     * @param maxWaitMs
     * @return
     */
    public boolean tryLock(String path, int maxWaitMs) {
        // A new mutex is built on each call. InterProcessSemaphoreMutex is not reentrant, so a
        // second tryLock on a path this provider already holds waits the full maxWaitMs and
        // returns false.
        InterProcessSemaphoreMutex mutex = new InterProcessSemaphoreMutex(client, path);
        try {
            boolean acquired = mutex.acquire(maxWaitMs, TimeUnit.MILLISECONDS);
            if (acquired) {
                // Stored only on success so unLock can release this same instance; a later
                // successful acquire on the same path replaces the entry.
                locks.put(path, mutex);
            }
            return acquired;
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * 释放锁
     *
     * @param path
     */
    public void unLock(String path) {
        // remove means a second unLock for the same path finds nothing and falls back to a fresh
        // instance.
        InterProcessSemaphoreMutex mutex = locks.remove(path);
        if (mutex == null) {
            mutex = new InterProcessSemaphoreMutex(client, path);
        }
        try {
            mutex.release();
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * zk 加
     *
     * @param path
     * @param delta
     * @return
     */
    public AtomicValue<Long> incr(String path, long delta) {
        try {
            // Retries for the counter's optimistic update, up to 3 attempts 100 ms apart, separate
            // from the client's connection retry policy.
            RetryPolicy retryPolicy = new RetryNTimes(3, 100);
            DistributedAtomicLong atomicLong = new DistributedAtomicLong(client, path, retryPolicy);
            // Callers must check succeeded() on the result, since it is false when the retries run
            // out; for example, preValue 5 with delta 2 gives postValue 7 on success.
            return atomicLong.add(delta);
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * zk  减
     *
     * @param path
     * @param delta
     * @return
     */
    public AtomicValue<Long> subtr(String path, long delta) {
        try {
            RetryPolicy retryPolicy = new RetryNTimes(3, 100);
            DistributedAtomicLong atomicLong = new DistributedAtomicLong(client, path, retryPolicy);
            return atomicLong.subtract(delta);
        } catch (Exception e) {
            throw new BizException(e.getMessage(), e);
        }
    }

    /**
     * Manual check against the default localhost server, run without Spring so the field defaults
     * apply.
     */
    public static void main(String[] args) {
        ZookeeperProvider provider = new ZookeeperProvider();
        provider.afterPropertiesSet();
        Integer value = new Integer(100);
        boolean result = provider.createPath("/tower/ddd", value.toString().getBytes());
        System.out.println(provider.ls("/"));
        System.out.println(result);

        boolean isLocked = provider.tryLock("/tower/lock", 10 * 1000);
        System.out.println(isLocked);
        // Same path and same provider while the lock is still held, so this waits about 1000 ms
        // and prints false.
        isLocked = provider.tryLock("/tower/lock", 1000);
        System.out.println(isLocked);
    }

}
