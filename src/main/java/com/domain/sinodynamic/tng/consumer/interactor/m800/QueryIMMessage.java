/*
 * Streams a room's instant messages from the repository, one item per message. When subscribed,
 * the callable reads an optional limit and direction from the object arguments. It picks the
 * repository query overload by whether a second string argument is present. The returned list is
 * then flattened, so subscribers receive each IMMessage separately through the identity transform
 * hooks below.
 */
package com.domain.sinodynamic.tng.consumer.interactor.m800;

import com.domain.sinodynamic.tng.consumer.executor.PostExecutionThread;
import com.domain.sinodynamic.tng.consumer.executor.ThreadExecutor;
import com.domain.sinodynamic.tng.consumer.interactor.SharpUseCase;
import com.domain.sinodynamic.tng.consumer.model.im.IMMessage;
import com.domain.sinodynamic.tng.consumer.repository.M800Repo;

import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.functions.Func1;

public class QueryIMMessage extends SharpUseCase {
    private static final String TAG = "QueryIMMessage";

    /**
     * Casts the emitted item to IMMessage and hands it to transformInput, which by default returns
     * it unchanged.
     */
    @Override
    protected Object convertOutput(Object result) {
        return transformInput((IMMessage)result);
    }

    @Override
    protected Object processInput(Object input) {
        return transformResult((IMMessage)input);
    }

    public QueryIMMessage(M800Repo repo, ThreadExecutor executor, PostExecutionThread postExecutionThread) {
        super(repo, executor, postExecutionThread);
    }

    @Override
    protected Observable<? extends IMMessage> createSourceObservable() {
        // fromCallable defers the repository query until subscription, so the arguments are read
        // at that moment, not when the observable is built.
        return Observable.fromCallable(new Callable<List<IMMessage>>() {
            @Override
            public List<IMMessage> call() throws Exception {
                // A missing limit or a non-Integer argument both mean no cap, since the
                // ClassCastException is caught: objArg1 = "20" as a String gives
                // Integer.MAX_VALUE.
                Integer limit;
                try{
                    Integer givenLimit = (Integer)getObjArg1();
                    limit = givenLimit == null ? Integer.MAX_VALUE : givenLimit;
                }catch(Exception e){
                    limit = Integer.MAX_VALUE;
                }
                // Direction defaults to true and stays true when objArg2 is absent or is not a
                // Boolean.
                Boolean isNext = true;
                if (getObjArg2() != null){
                    try{
                        isNext = (Boolean)getObjArg2();
                    }catch (Exception e ){
                        isNext = true;
                    }
                }
                return getArg2() != null ? ((M800Repo)repo).queryIMMessageByRoomId(getArg1(),limit,isNext,getArg2()) : ((M800Repo)repo).queryIMMessageByRoomId(getArg1(),limit,isNext);
            }
        })
                .flatMapIterable(new Func1<List<IMMessage>, Iterable<IMMessage>>() {
                    @Override
                    public Iterable<IMMessage> call(List<IMMessage> imMessages) {
                        return imMessages;
                    }
                    
                });
    }

    protected IMMessage transformResult(IMMessage result) {
        return result;
    }

    protected IMMessage transformInput(IMMessage input) {
        return input;
    }
}
