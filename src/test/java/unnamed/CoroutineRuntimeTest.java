/*
 * Tests coroutine runtime pieces one by one: Decider caching, CompletionNode slot handoff,
 * LimitedDispatcher concurrency and yielding, ExecutorDispatcher rejection fallback, coroutine
 * start modes and failures, context interception and merging, channel segments and consumption,
 * small helpers, TaskRunner kinds and the main dispatcher. Block is a suspend lambda that records
 * its receiver and Job. Co completes a future with its result or its cancellation cause. Manual
 * holds dispatched blocks until the test runs them. Each instance routes uncaught exceptions into
 * a shared list, and tearDown restores the handler and stops the pool. The main-delay property is
 * set before MainDispatcherLoader loads and cleared after the class.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import io.flutter.embedding.engine.FlutterJNI;
import java.io.IOException;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric: the dispatcher holders reach android.os (a plain JVM would poison Build for later tests).
@RunWith(RobolectricTestRunner.class)
public class CoroutineRuntimeTest {
    static { System.setProperty("kotlinx.coroutines.main.delay", "true"); } // before MainDispatcherLoader loads

    /**
     * Clears the property so test classes that run later in the same JVM load without it.
     */
    @AfterClass
    public static void clearProperty() {
        System.clearProperty("kotlinx.coroutines.main.delay");
    }

    /**
     * Four threads, so a limit of 2 in LimitedDispatcher is a real cap rather than the pool's
     * size; shut down after each test.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(4);
    /**
     * Synchronized because pool threads add to it while the test thread reads its size.
     */
    final List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<>());
    /**
     * Field initializers and instance initializer blocks run in textual order, so this captures
     * the previous handler before the block below replaces it.
     */
    final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
    { Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e)); }

    @After
    public void tearDown() {
        pool.shutdownNow();
        Thread.setDefaultUncaughtExceptionHandler(saved);
        // FlutterJNI.calls is a static recorder shared by all tests, so it is emptied to keep each
        // test's assertions to its own calls.
        FlutterJNI.calls.clear();
    }

    /** A suspend lambda (receiver, completion): returns value, throws it, or (null) lacks create. */
    static class Block extends ArityLambda implements kotlin.jvm.functions.Function2<Object, Object, Object>, Function2 {
        /**
         * Volatile because invokeSuspend may run on a pool thread while the test thread reads the
         * value.
         */
        static volatile List<Object> seen;
        final Object value, receiver;
        Block(Continuation c, Object value, Object receiver) { super(c); this.value = value; this.receiver = receiver; }
        /**
         * A null value defers to the superclass's create, which startCoroutineFailures expects to
         * throw UnsupportedOperationException.
         */
        @Override public Continuation create(Object r, Continuation c) { return value == null ? super.create(r, c) : new Block(c, value, r); }
        @Override public Object invokeSuspend(Object result) {
            // Records the receiver and the Job from the context; startCoroutineModes expects the
            // Job to be the Co that started the block.
            seen = Arrays.asList(receiver, getContext().get(Job.KEY));
            if (value instanceof RuntimeException) throw (RuntimeException) value;
            return value;
        }
        /**
         * Builds a fresh Block bound to the receiver and runs its body directly, with Unit as the
         * resume value.
         */
        @Override public Object invoke(Object r, Object c) { return ((Block) create(r, (Continuation) c)).invokeSuspend(kotlin.Unit.INSTANCE); }
    }

    static class Co extends AbstractCoroutine {
        final CompletableFuture<Object> out = new CompletableFuture<>();
        Co(CoroutineContext c) { super(c, true); }
        @Override public void onSuccess(Object v) { out.complete(v); }
        /**
         * A cancellation completes the future normally with the cause, so await returns the
         * Throwable and tests compare it with assertSame.
         */
        @Override public void onCancelled(Throwable t, boolean handled) { out.complete(t); }
        /**
         * Bounded so that a coroutine that never completes fails the test instead of hanging it.
         */
        Object await() throws Exception { return out.get(5, TimeUnit.SECONDS); }
    }

    /** A delegate that holds dispatched blocks until the test runs them. */
    static class Manual extends ContextKeyHolder {
        final ArrayDeque<Runnable> q = new ArrayDeque<>();
        boolean yield;
        int reschedules;
        @Override public void dispatch(CoroutineContext c, Runnable r) { q.add(r); }
        @Override public boolean shouldYield() { return yield; }
        /**
         * Counts each reschedule, then queues the block exactly as dispatch does, so the test can
         * both count and run it.
         */
        @Override public void reschedule(CoroutineContext c, Runnable r) { reschedules++; dispatch(c, r); }
    }

    @Test
    public void decideFirstStoredWinsForEveryCaller() {
        List<Object> applied = new ArrayList<>();
        Decider d = new Decider() {
            @Override public void applyDecision(Object o, Object dec) { applied.add(o + "=" + dec); }
            @Override public FoldingType computeDecision(Object o) {
                if (o.equals("outer")) decide("inner"); // stores its decision while outer computes
                return new FoldingType((String) o, 0);
            }
        };
        // outer's computeDecision calls decide("inner") first, so "inner" is stored while outer
        // still computes; outer's own result is then discarded, and every caller, late included,
        // gets the stored "inner".
        assertEquals("inner", d.decide("outer").toString());
        assertEquals("inner", d.decide("late").toString());
        // Each caller, including the inner one and later ones, gets applyDecision once with the
        // stored decision, in the order their calls finish.
        assertEquals(List.of("inner=inner", "outer=inner", "late=inner"), applied);
    }

    @Test
    public void completionNodeMovesTheSlot() {
        Listener listener = new Listener() {};
        for (boolean success : new boolean[] {true, false}) {
            Owner owner = new Owner();
            CompletionState waiter = new CompletionState(), slot = new CompletionState();
            // The supplier returns the listener on the success pass and null on the failure pass,
            // which picks which state moves into the slot.
            CompletionNode node = new CompletionNode(owner, () -> success ? listener : null, listener);
            node.waiter = waiter;
            slot.state = node;
            node.decide(slot);
            // On success the slot takes the owner and the owner takes the waiter; on failure the
            // slot takes the waiter and the owner stays empty.
            assertSame(success ? owner : waiter, slot.state);
            assertSame(success ? waiter : null, owner.state);
        }
        CompletionNode node = new CompletionNode(new Owner(), () -> listener, listener);
        node.waiter = new CompletionState();
        CompletionState taken = new CompletionState();
        // The slot holds something other than this node, so decide leaves it unchanged.
        taken.state = "other";
        node.decide(taken);
        assertEquals("other", taken.state);
    }

    @Test
    public void limitedDispatcherRunsAllWithinTheLimit() throws Exception {
        // A limit of 2 over a four-thread pool, so the concurrency check below tests the limit
        // rather than the pool.
        LimitedDispatcher ld = new LimitedDispatcher(new ExecutorDispatcher(pool), 2);
        AtomicInteger running = new AtomicInteger(), max = new AtomicInteger();
        CountDownLatch all = new CountDownLatch(100);
        for (int i = 0; i < 100; i++) {
            int k = i;
            ld.dispatch(EmptyExecutionContext.INSTANCE, () -> {
                // Keeps the highest number of blocks seen running at once.
                max.accumulateAndGet(running.incrementAndGet(), Math::max);
                Thread.yield();
                running.decrementAndGet();
                all.countDown();
                // Blocks 0, 10, ..., 90 throw, 10 in all; the remaining blocks still run, and each
                // exception reaches the default handler.
                if (k % 10 == 0) throw new IllegalStateException("block " + k);
            });
        }
        assertTrue(all.await(10, TimeUnit.SECONDS));
        assertTrue(max.get() <= 2);
        // Waits up to 50 × 20 ms for the handler, which may be called after the latch already
        // reached zero.
        for (int i = 0; i < 50 && uncaught.size() < 10; i++) Thread.sleep(20);
        assertEquals(10, uncaught.size());
    }

    @Test
    public void drainYieldsAfter16BlocksOnlyWhenTheDelegateAsks() {
        for (boolean yield : new boolean[] {true, false}) {
            Manual m = new Manual();
            m.yield = yield;
            LimitedDispatcher ld = new LimitedDispatcher(m, 1);
            List<Integer> ran = new ArrayList<>();
            // The limiter is passed as its own context; 40 dispatches still put only one worker
            // into the delegate's queue.
            for (int i = 0; i < 40; i++) { int k = i; ld.dispatch(ld, () -> ran.add(k)); }
            assertEquals(1, m.q.size());
            m.q.poll().run();
            // With yield on, the worker stops after 16 blocks and reschedules; 40 = 16 + 16 + 8
            // gives two reschedules, and the last 8 run out the queue. With yield off, one run
            // drains all 40.
            assertEquals(yield ? 16 : 40, ran.size());
            while (!m.q.isEmpty()) m.q.poll().run();
            assertEquals(40, ran.size());
            assertEquals(yield ? 2 : 0, m.reschedules);
        }
    }

    @Test
    public void executorDispatcherFallsBackOnRejection() throws Exception {
        BlockingQueue<String> ran = new LinkedBlockingQueue<>();
        Runnable block = () -> ran.add(Thread.currentThread().getName());
        // The single thread is named "exec" so the test can tell whether a block ran there or on
        // the fallback.
        ExecutorDispatcher d = new ExecutorDispatcher(Executors.newSingleThreadExecutor(r -> new Thread(r, "exec")));
        d.dispatch(EmptyExecutionContext.INSTANCE, block);
        assertEquals("exec", ran.poll(5, TimeUnit.SECONDS));
        // Closing shuts down the executor, so later dispatches are rejected.
        d.close();
        Job job = new Job(true);
        // The rejected block still runs, on a thread named FallbackExecutor, and the Job in the
        // context is cancelled with the RejectedExecutionException as cause.
        d.dispatch(job.plus(d), block);
        assertEquals("FallbackExecutor", ran.poll(5, TimeUnit.SECONDS));
        assertTrue(job.getCancellationException().getCause() instanceof RejectedExecutionException);
        // Without a Job in the context the rejection still falls back and nothing is cancelled.
        d.dispatch(EmptyExecutionContext.INSTANCE, block);
        assertEquals("FallbackExecutor", ran.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void startCoroutineModes() throws Exception {
        List<Runnable> posted = new ArrayList<>();
        // The executor only collects blocks, so the test decides when dispatched work runs.
        ExecutorDispatcher d = new ExecutorDispatcher(posted::add);
        for (int mode = 0; mode < 4; mode++) {
            Co co = new Co(d), receiver = new Co(d);
            // The assertions below fix each mode: 0 and 2 dispatch one block, 1 and 3 dispatch
            // none, 3 completes before any posted block runs, and 1 has not completed by the end
            // of this test.
            co.startCoroutine(mode, receiver, new Block(null, "v" + mode, null));
            assertEquals(mode == 0 || mode == 2 ? 1 : 0, posted.size());
            assertEquals(mode == 3, co.out.isDone());
            posted.forEach(Runnable::run);
            posted.clear();
            if (mode == 1) { assertFalse(co.out.isDone()); continue; }
            assertEquals("v" + mode, co.await());
            assertEquals(Arrays.asList(receiver, co), Block.seen);
        }
    }

    @Test
    public void startCoroutineFailures() throws Exception {
        List<Runnable> posted = new ArrayList<>();
        ExecutorDispatcher d = new ExecutorDispatcher(posted::add);
        IllegalStateException boom = new IllegalStateException();
        // For both modes the thrown exception becomes the coroutine's completion cause, passed
        // through unchanged.
        for (int mode : new int[] {0, 3}) {
            Co co = new Co(d);
            co.startCoroutine(mode, co, new Block(null, boom, null));
            posted.forEach(Runnable::run);
            posted.clear();
            assertSame(boom, co.await());
        }
        Co co = new Co(d);
        // A Block without create fails at start; the exception is thrown to the caller and also
        // completes the coroutine.
        assertThrows(UnsupportedOperationException.class, () -> co.startCoroutine(0, co, new Block(null, null, null)));
        assertTrue(co.await() instanceof UnsupportedOperationException);
        // The coroutine has already completed, so a further resume is refused.
        assertThrows(IllegalStateException.class, () -> co.resumeWith("again"));
        // Mode 4 lies outside the four modes used above and is rejected with StateException.
        assertThrows(StateException.class, () -> co.startCoroutine(4, co, new Block(null, "v", null)));
        Job parent = new Job(true);
        Co child = new Co(parent.plus(d));
        // The parent is cancelled before the child starts, so the child completes with a
        // CancellationException and its block's value is not returned.
        parent.cancel(null);
        child.startCoroutine(0, child, new Block(null, "v", null));
        posted.forEach(Runnable::run);
        assertTrue(child.await() instanceof CancellationException);
    }

    @Test
    public void contextPlumbing() {
        // Runnable::run executes dispatched blocks inline on the caller's thread.
        ExecutorDispatcher d = new ExecutorDispatcher(Runnable::run);
        Co co = new Co(d);
        Block b = new Block(co, "v", null), bare = new Block(null, "v", null);
        // A Block whose completion carries dispatcher d is wrapped in a CombinedContext holding d;
        // a second call returns the same wrapper, while co and a Block without completion come
        // back unchanged.
        Continuation c = ProfileUtils.interceptContinuation(b);
        assertSame(d, ((CombinedContext) c).dispatcher);
        assertSame(c, ProfileUtils.interceptContinuation(b));
        assertSame(co, ProfileUtils.interceptContinuation(co));
        assertSame(bare, ProfileUtils.interceptContinuation(bare));

        Job job = new Job(true);
        // Merging a scope with an empty context adds MainDispatcherHolder.dispatcher as the
        // default and keeps the scope's Job; an explicit dispatcher d is kept in place of the
        // default.
        CoroutineContext merged = ProfileUtils.mergeContext(new CoroutineScopeImpl(job), EmptyExecutionContext.INSTANCE);
        assertSame(MainDispatcherHolder.dispatcher, merged.get(KeyedFunction.DISPATCHER_KEY));
        assertSame(job, merged.get(Job.KEY));
        assertSame(d, ProfileUtils.mergeContext(new CoroutineScopeImpl(job), d).get(KeyedFunction.DISPATCHER_KEY));

        // A wrapper shows its own toString, co shows toString plus "@" and its identity hex, and a
        // toString that throws falls back to the class name plus "@" and the identity hex.
        assertEquals(c.toString(), ProfileUtils.toDebugString(c));
        assertEquals(co + "@" + ProfileUtils.toIdentityHexString(co), ProfileUtils.toDebugString(co));
        Continuation broken = new Continuation() {
            public CoroutineContext getContext() { return null; }
            public void resumeWith(Object o) {}
            public String toString() { throw new IllegalStateException(); }
        };
        assertEquals(broken.getClass().getName() + "@" + ProfileUtils.toIdentityHexString(broken), ProfileUtils.toDebugString(broken));

        // Counts callerFrame calls, so the test can see whether disposeChildren walks the frame
        // chain.
        int[] walked = {0};
        class Frame extends Block implements LinkedNode {
            final Frame caller;
            Frame(Frame caller) { super(null, "v", null); this.caller = caller; }
            public LinkedNode callerFrame() { walked[0]++; return caller; }
        }
        Frame top = new Frame(new Frame(new Frame(null)));
        // With only a Job in the context the frames are not walked; adding a Completion whose key
        // is UndispatchedKey.KEY walks all three frames, one callerFrame call each.
        ProfileUtils.disposeChildren(top, job);
        assertEquals(0, walked[0]);
        ProfileUtils.disposeChildren(top, job.plus((Completion) () -> UndispatchedKey.KEY));
        assertEquals(3, walked[0]);
    }

    @Test
    public void findSegmentCreatesAndSkipsRemoved() {
        ChannelSegment s3 = new ChannelSegment(3, null);
        // Looking up id 5 from segment 3 appends segments 4 and 5 and links them both ways; an id
        // below the start returns the start.
        ChannelSegment s5 = (ChannelSegment) ProfileUtils.findSegment(5, s3), s4 = (ChannelSegment) s3.next;
        assertEquals(List.of(4L, 5L), List.of(s4.id, s5.id));
        assertSame(s4, s5.prev);
        assertSame(s3, ProfileUtils.findSegment(2, s3));
        s4.remove();
        // Segment 4 is removed, so the lookup returns the next live segment, 5, and unlinks 4 from
        // s3.next.
        assertSame(s5, ProfileUtils.findSegment(4, s3));
        assertSame(s5, s3.next);
        s5.remove(); // the tail stays linked until a successor is appended
        // Segment 5 is removed, so looking up id 5 appends segment 6, which becomes s3's direct
        // successor.
        ChannelSegment s6 = (ChannelSegment) ProfileUtils.findSegment(5, s3);
        assertEquals(6, s6.id);
        assertSame(s6, s3.next);
        // Once a next link is CLOSED, any lookup past it returns CLOSED instead of appending.
        s6.next = ProfileUtils.CLOSED;
        assertSame(ProfileUtils.CLOSED, ProfileUtils.findSegment(9, s3));
    }

    /**
     * Sends each element, then closes the channel; a null cause means a normal close.
     */
    static ProducerChannel channel(Throwable cause, Object... elements) {
        ProducerChannel ch = new ProducerChannel();
        for (Object e : elements) ch.send(e);
        ch.close(cause);
        return ch;
    }

    @Test
    public void consumeEachEmitsInOrderRethrowsAndCancels() {
        List<Object> got = new ArrayList<>();
        Transform collect = (v, l) -> got.add(v);
        ProducerChannel ch = channel(null, 1, 2, 3);
        // Elements are emitted in send order and the call returns Unit; with the flag true the
        // channel is cancelled at the end.
        assertSame(kotlin.Unit.INSTANCE, ProfileUtils.consumeEach(collect, ch, true, new ContinuationState(null)));
        assertEquals(List.of(1, 2, 3), got);
        assertTrue(ch.cancelled);

        IOException cause = new IOException();
        ProducerChannel failed = channel(cause, "a");
        // After emitting "a", the close cause is rethrown as the same object; with the flag false
        // the channel is left uncancelled.
        assertSame(cause, assertThrows(IOException.class, () -> ProfileUtils.consumeEach(collect, failed, false, new ContinuationState(null))));
        assertEquals(List.of(1, 2, 3, "a"), got);
        assertFalse(failed.cancelled);

        ProducerChannel third = channel(null, 1);
        // An exception from the transform propagates, and the true flag still cancels the channel.
        assertThrows(ArithmeticException.class, () -> ProfileUtils.consumeEach((v, l) -> 1 / 0, third, true, new ContinuationState(null)));
        assertTrue(third.cancelled);

        // A continuation state with a saved owner, channel and invokedFromSuspend flag resumes
        // consumption: it emits 9 as got's fifth entry and cancels the channel.
        ContinuationState saved = new ContinuationState(null);
        saved.owner = collect;
        saved.flowCollector = channel(null, 9);
        saved.invokedFromSuspend = true;
        assertSame(kotlin.Unit.INSTANCE, saved.invokeSuspend("r"));
        assertEquals(9, got.get(4));
        assertTrue(saved.flowCollector.cancelled);
    }

    @Test
    public void smallFunctions() throws Exception {
        Job job = new Job(true);
        CompletionState s = new CompletionState();
        // FIRST adds the Job to an empty context, SECOND and THIRD return one of their arguments,
        // and FIFTH casts to CompletionState, so a Job fails with ClassCastException.
        assertSame(job, ((CoroutineContext) SelectorFunction.FIRST_NULL_CHECK.invoke(EmptyExecutionContext.INSTANCE, job)).get(Job.KEY));
        assertEquals(true, SelectorFunction.SECOND_NULL_CHECK.invoke(true, job));
        assertSame(job, SelectorFunction.THIRD_NULL_CHECK.invoke(job, null));
        assertNull(SelectorFunction.FOURTH_NULL_CHECK.invoke(job, null)); // logs, then null
        assertSame(s, SelectorFunction.FIFTH_NULL_CHECK.invoke(s, null));
        assertThrows(ClassCastException.class, () -> SelectorFunction.FIFTH_NULL_CHECK.invoke(job, null));

        Co co = new Co(job);
        // With no completion, toString gives the Function2 signature; with a completion it falls
        // back to the default class@hash form.
        assertEquals("Function2<java.lang.Object, java.lang.Object, java.lang.Object>", new Block(null, "v", null).toString());
        assertTrue(new Block(co, "v", null).toString().startsWith(Block.class.getName() + "@"));

        List<Object> executed = new ArrayList<>();
        // Resuming stores the result, sets the label's sign bit (1 | Integer.MIN_VALUE) and calls
        // the function again with the continuation itself; co is not completed.
        SuspendContinuation sc = new SuspendContinuation((a, k) -> executed.add(k), co);
        sc.label = 1;
        sc.resumeWith("r");
        assertEquals(List.of(sc), executed);
        assertEquals(List.of("r", 1 | Integer.MIN_VALUE), List.of(sc.result, sc.label));
        assertFalse(co.out.isDone());

        // Each thread gets its own ThreadEventLoop, bound to that thread and returned again on
        // later calls; a pool thread gets a different one.
        EventLoop mine = ThreadLocalHolder.getCurrent();
        assertSame(mine, ThreadLocalHolder.getCurrent());
        assertSame(Thread.currentThread(), ((ThreadEventLoop) mine).thread);
        assertNotSame(mine, pool.submit(ThreadLocalHolder::getCurrent).get());

        // No arguments give an empty set, and duplicates are dropped while first-insertion order
        // is kept: "b", "a", "b" gives b then a.
        assertEquals(Set.of(), ProfileUtils.setOfElements());
        assertEquals(Set.of("x"), ProfileUtils.setOfElements("x"));
        assertEquals(List.of("b", "a"), new ArrayList<>(ProfileUtils.setOfElements("b", "a", "b")));
        // A plain value or null passes through; an ErrorResult rethrows the exception it holds.
        ProfileUtils.throwOnFailure("ok");
        ProfileUtils.throwOnFailure(null);
        IOException io = new IOException();
        assertSame(io, assertThrows(IOException.class, () -> ProfileUtils.throwOnFailure(new ErrorResult(io))));
    }

    @Test
    public void taskRunnerKinds() throws Exception {
        // Blocks go straight into the TaskQueue's queue, and the runners below drain it.
        TaskQueue queue = new TaskQueue(pool);
        AtomicInteger active = new AtomicInteger(), max = new AtomicInteger();
        List<Integer> order = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch done = new CountDownLatch(30);
        for (int i = 0; i < 30; i++) {
            int k = i;
            queue.queue.add(() -> {
                max.accumulateAndGet(active.incrementAndGet(), Math::max);
                Thread.yield();
                active.decrementAndGet();
                order.add(k);
                done.countDown();
                // Block 7 throws, yet all 30 blocks still run.
                if (k == 7) throw new IllegalStateException();
            });
        }
        // Three kind-1 runners share one queue; max 1 and the order 0..29 show that blocks never
        // overlap and never run out of order.
        for (int i = 0; i < 3; i++) pool.execute(new TaskRunner(1, queue));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(1, max.get());
        for (int i = 0; i < 30; i++) assertEquals(i, (int) order.get(i));

        FlutterJNI.calls.clear();
        // Kind 2 runs the font warm-up, which makes exactly one prefetchDefaultFontManager engine
        // call.
        new TaskRunner(2, new FontWarmup(new FontWarmup.Host(new FlutterJNI()))).run();
        assertEquals(List.of(List.of("prefetchDefaultFontManager")), FlutterJNI.calls);
        boolean[] full = {true};
        // Kind 3 refreshes with false.
        new TaskRunner(3, (Refreshable) f -> full[0] = f).run();
        assertFalse(full[0]);

        // With a resume recorded no event is sent; with only a start, ON_PAUSE; with neither,
        // ON_PAUSE then ON_STOP; resumed but already paused, only ON_STOP. The state is marked
        // stopped in the last two cases.
        int[][] counts = {{1, 0, 0}, {0, 1, 0}, {0, 0, 0}, {1, 0, 1}}; // resumes, starts, paused before
        String[] events = {"[]", "[ON_PAUSE]", "[ON_PAUSE, ON_STOP]", "[ON_STOP]"};
        for (int i = 0; i < counts.length; i++) {
            LifecycleState ls = new LifecycleState(new LifecycleRegistry());
            ls.resumeCount = counts[i][0];
            ls.startCount = counts[i][1];
            ls.paused = counts[i][2] == 1;
            new TaskRunner(4, ls).run();
            assertEquals(events[i], ls.registry.events.toString());
            assertEquals(i > 1, ls.stopped);
        }
    }

    // the main dispatcher posts to the main looper through an async handler
    @Test
    public void mainDispatcherPostsAsyncToTheMainLooper() {
        assertEquals(0, MainDispatcherLoader.defaultDelay); // loads through the main-dispatcher branch
        DispatcherContext main = MainHandlerProvider.dispatcher;
        assertSame(main, MainDispatcherHolder.main);
        // The handler marks messages asynchronous; the delayed message is removed so it never
        // fires later.
        Handler h = MainHandlerProvider.createMainHandler(Looper.getMainLooper());
        Message m = Message.obtain(h, 1);
        h.sendMessageDelayed(m, 10_000);
        assertTrue(m.isAsynchronous());
        h.removeMessages(1);

        List<String> ran = new ArrayList<>();
        // Dispatch posts to the main looper rather than running inline, so the block runs only
        // once the looper is idled.
        main.dispatch(EmptyExecutionContext.INSTANCE, () -> ran.add("main"));
        assertTrue(ran.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("main"), ran);
        // The plain main dispatcher reports that it should yield, and its immediate variant
        // reports that it should not.
        assertTrue(main.shouldYield());
        assertFalse(main.immediate.shouldYield());
    }
}
