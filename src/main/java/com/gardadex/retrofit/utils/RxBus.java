/*
 * Process-wide event bus on one RxJava processor: post pushes any object, and subscribers receive
 * only instances of the requested class through RxUtil.rxSchedulerHelper.
 */
package com.gardadex.retrofit.utils;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.processors.FlowableProcessor;
import io.reactivex.processors.PublishProcessor;

/**
 * rxjava 消息总线
 */


public class RxBus {

    private final FlowableProcessor<Object> bus;

    private RxBus() {
        // Serialized so post may be called from several threads; a PublishProcessor delivers only
        // events posted after subscribing.
        bus = PublishProcessor.create().toSerialized();
    }

    public static RxBus getInstance() {
        return RxBusHolder.instance;
    }

    private static class RxBusHolder {
        private static final RxBus instance = new RxBus();
    }

    public void post(Object object) {
        bus.onNext(object);
    }

    public <T> Flowable<T> toFlowable(Class<T> tClass) {
        return bus.ofType(tClass).compose(RxUtil.rxSchedulerHelper());
    }

    public <T> Disposable toDefaultFlowable(Class<T> tClass, Consumer<T> next){
        return bus.ofType(tClass).compose(RxUtil.rxSchedulerHelper()).subscribe(next);
    }

}
