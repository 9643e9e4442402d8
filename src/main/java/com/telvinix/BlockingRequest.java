/*
 * Lets one thread block in start until another thread hands over a result through setComplete; the
 * lock guards the result and the completion flag, and the condition wakes the waiter.
 */
package com.telvinix;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class BlockingRequest<ResultType>
{
	private final Lock lock;
	private final Condition cond;
	private ResultType result;
	private boolean requestComplete;
	
	public BlockingRequest()
	{
		lock = new ReentrantLock();
		cond = lock.newCondition();
	}
	
	public ResultType start()
	{
		lock.lock();
		try{
			while(!requestComplete){
				cond.await();
			}
		} catch (InterruptedException e){
			// An interrupt ends the wait early, restores the interrupt flag and returns whatever
			// result is held, null if none was set.
			requestComplete = true;
			Thread.currentThread().interrupt();
		} finally {
			lock.unlock();
		}
		return result;
	}
	
	public void setComplete(ResultType result)
	{
		lock.lock();
		this.result = result;
		requestComplete = true;
		cond.signal();
		lock.unlock();
	}
}
