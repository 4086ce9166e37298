package com.bytedance.ve.vodflutter.vod_player_flutter;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.CountDownLatch;

/**
 * Wraps a MethodChannel so that engine threads can ask Dart a question and wait for the answer.
 */
public class SampleMethodChannel {
    private final MethodChannel mMethodChannel;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public SampleMethodChannel(@NonNull MethodChannel methodChannel) {
        mMethodChannel = methodChannel;
    }

    public void setMethodCallHandler(@Nullable MethodChannel.MethodCallHandler handler) {
        mMethodChannel.setMethodCallHandler(handler);
    }

    /**
     * Invokes the Dart method on the main thread and blocks the calling thread until Dart answers.
     * Returns Dart's value, or null on error or notImplemented. On the main thread it cannot wait
     * for the answer, so it returns one only when Dart answered at once.
     */
    @Nullable
    public Object invokeMethodSyncWithResult(@NonNull String method, @Nullable Object arguments) {
        final CountDownLatch answered = new CountDownLatch(1);
        final Object[] answer = new Object[1];
        Runnable invoke = () -> mMethodChannel.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                answered.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                answered.countDown();
            }

            @Override
            public void notImplemented() {
                answered.countDown();
            }
        });

        if (Looper.myLooper() == Looper.getMainLooper()) {
            invoke.run();
            return answer[0];
        }
        mMainHandler.post(invoke);
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }
}
