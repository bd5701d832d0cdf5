/*
 * Serializes YAML snapshot writes through one daemon thread, so writes leave in the order they
 * arrived. write wraps writeNow in a callable and hands it to call, which either submits it to the
 * executor or runs it on the current thread. Callers choose whether to block on the result, with a
 * timeout. writeNow does the actual SafeYaml write and keeps lastWarning, the time of the last
 * logged failure for each file name, so repeated failures are logged at most once a minute.
 */
package com.jaldevik.upgrader.data;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

/**
 * Escritor serializado de YAML: un unico hilo dedicado ejecuta las escrituras
 * por orden de llegada, de modo que dos escrituras del mismo archivo nunca se
 * adelantan y el ultimo snapshot encolado es el que queda en disco.
 *
 * Si el ejecutor ya esta cerrado, o la llamada llega desde el propio hilo del
 * escritor, la operacion se ejecuta en el hilo actual.
 *
 * Errores de disco: la razon sale por log con anti-spam de un minuto por
 * archivo, para que un disco lleno o bloqueado no llene la consola.
 */
public final class DataWriter {

    /** Intervalo minimo entre avisos repetidos para un mismo archivo. */
    private static final long WARN_INTERVAL_MS = 60_000L;

    private final Logger logger;
    private final Map<String, Long> lastWarning = new ConcurrentHashMap<>();
    /**
     * The thread factory sets this each time the executor creates its worker; call compares the
     * current thread against it to detect calls made from inside a queued operation.
     */
    private volatile Thread writerThread;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Upgrader DataWriter");
        thread.setDaemon(true);
        writerThread = thread;
        return thread;
    });

    public DataWriter(Logger logger) {
        this.logger = logger;
    }

    /**
     * Guarda un snapshot en orden. Con {@code waitForCompletion} bloquea hasta
     * que termina; si no, lo encola y vuelve.
     */
    public boolean write(File destination, String contents, boolean waitForCompletion) {
        return write(destination, contents, waitForCompletion, null);
    }

    /**
     * Guarda un snapshot en orden. Si el disco falla, se ejecuta
     * {@code onFailure} en el mismo hilo que hizo la escritura. Devuelve
     * {@code true} si la escritura solo se encolo.
     */
    public boolean write(File destination, String contents, boolean waitForCompletion, Runnable onFailure) {
        Boolean saved = call(() -> {
            boolean ok = writeNow(destination, contents);
            if (!ok && onFailure != null) {
                onFailure.run();
            }
            return ok;
        }, waitForCompletion, 15L, destination.getName());
        // A null result means the write was only queued, and that also reports true. A completed
        // write reports its own outcome, and a timeout or error reports false.
        return saved == null || saved;
    }

    /**
     * Ejecuta una operacion de persistencia en el mismo hilo que las
     * escrituras. Sin {@code waitForCompletion} devuelve {@code null} en cuanto
     * queda encolada.
     */
    public Boolean call(Callable<Boolean> operation, boolean waitForCompletion,
                        long timeoutSeconds, String label) {
        // Running inline on the writer thread stops a queued operation from submitting more work
        // and then waiting on the only thread that could run it. After shutdown, the work still
        // gets done on the caller's thread.
        if (executor.isShutdown() || Thread.currentThread() == writerThread) {
            return runInline(operation, label);
        }
        Future<Boolean> future;
        try {
            future = executor.submit(operation);
        } catch (RuntimeException e) {
            // Carrera con el apagado: se ejecuta en el hilo actual.
            return runInline(operation, label);
        }
        if (!waitForCompletion) {
            return null;
        }
        try {
            // The timeout is at least one second, so 0 or a negative value waits 1 s; write passes
            // 15.
            Boolean saved = future.get(Math.max(1L, timeoutSeconds), TimeUnit.SECONDS);
            return saved != null && saved;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (TimeoutException e) {
            logger.warning("Tiempo de espera agotado guardando " + label
                    + "; la escritura sigue en segundo plano.");
            return false;
        } catch (Exception e) {
            logger.warning("Error guardando " + label + ": " + e.getMessage());
            return false;
        }
    }

    /** Cierra la cola y espera hasta 30 s a que terminen las escrituras encoladas. */
    public void shutdown() {
        executor.shutdown();
        try {
            // This only waits for work already queued; later calls to call run inline because the
            // executor reports shutdown.
            if (!executor.awaitTermination(30, TimeUnit.SECONDS)) {
                logger.warning("Algunas escrituras de datos no terminaron a tiempo.");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Escritura inmediata en el hilo actual, sin cola. */
    public boolean writeNow(File destination, String contents) {
        try {
            SafeYaml.write(destination, contents);
            // A success clears the file's entry, so the next failure is logged at once.
            lastWarning.remove(destination.getName());
            return true;
        } catch (IOException | RuntimeException e) {
            long now = System.currentTimeMillis();
            Long last = lastWarning.get(destination.getName());
            // Example: failures at 0 s, 30 s and 61 s are logged at 0 s and 61 s only, and the
            // write returns false every time.
            if (last == null || now - last >= WARN_INTERVAL_MS) {
                lastWarning.put(destination.getName(), now);
                logger.warning("No se pudo guardar " + destination.getName() + ": " + e.getMessage()
                        + " (se reintentara).");
            }
            return false;
        }
    }

    private Boolean runInline(Callable<Boolean> operation, String label) {
        try {
            Boolean saved = operation.call();
            // A null result from the operation counts as a failure.
            return saved != null && saved;
        } catch (Exception e) {
            logger.warning("Error guardando " + label + ": " + e.getMessage());
            return false;
        }
    }
}
