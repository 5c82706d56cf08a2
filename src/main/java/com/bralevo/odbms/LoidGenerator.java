package com.bralevo.odbms;

import com.bralevo.odbms.net.IRequest;
import com.bralevo.odbms.net.NetStatistics;

import java.io.IOException;

/**
 * Generates loids from a datastore in batches.
 *
 * @keep-all
 */
public final class LoidGenerator {

	private long nextLoid;
	private int remaining = 0;
	private final int loidBatchSize;
	public int referenceCount;

	public LoidGenerator(int loidBatchSize) {
		this.loidBatchSize = loidBatchSize;
	}

	public synchronized long next(LoidProvider con, NetStatistics statistics) throws IOException {
		// fetch a new batch when exhausted or when the low 48 bits are zero
		if (remaining == 0 || (nextLoid & 0xFFFFFFFFFFFFL) == 0) {
			allocate(con, statistics);
		}
		long retval = nextLoid;
		// A batch of size n starting at L hands out L through L+n-1; the call after that fetches a
		// new batch.
		remaining--;
		nextLoid++;
		return retval;
	}

	public synchronized long getIfAvailable() throws IOException {
		if (remaining > 0 && (nextLoid & 0xFFFFFFFFFFFFL) != 0) {
            return next(null,  null);
		} else {
			// 0 means no loid is left in the current batch, or the next one would start a new
			// batch; no request is made.
			return 0;
		}
	}

	private void allocate(LoidProvider connection, NetStatistics statistics) throws IOException {
		IRequest request = connection.getUIDNewRequest(loidBatchSize, statistics);
		request.execute();
        // Throws before set(), so a failed request leaves the current batch as it was.
        PackageHelper.throwIfDatastoreError("LoidGenerator", "allocate",  request,  connection.getConnectionInfo(),  connection.getDatastoreInfo());
		set(request.getLOID());
	}

	/**
	 * Starts a full batch at loid, dropping whatever was left of the old one.
	 */
	public synchronized void set(long loid) {
		nextLoid = loid;
		remaining = loidBatchSize;
	}

	public synchronized void clear() {
		// Forces the next call to next() to fetch a new batch.
		remaining = 0;
	}

	public int getLoidBatchSize() {
		return loidBatchSize;
	}

}
