/*
 * Records a sequence of datastore RPC calls as type codes with their argument arrays, kept in two
 * parallel lists that add fills and clear empties. replay sends the recorded calls again over a
 * socket channel, in the same order. It builds the RPC itself for index and class-schema calls,
 * and for the rest it reuses a supplied RPC instance set up by reflection. getNetObject instead
 * condenses the object-write, delete and index entries into a new o_repobj datastore object whose
 * byte-list fields describe each action.
 */
package com.bralevo.odbms.fts;

import com.bralevo.odbms.DatastoreException;
import com.bralevo.odbms.DatastoreInfo;
import com.bralevo.odbms.DatastoreManager;
import com.bralevo.odbms.model.DatastoreObject;
import com.bralevo.odbms.model.DatastoreSchemaClass;
import com.bralevo.odbms.model.DatastoreSchemaField;
import com.bralevo.odbms.model.SchemaEditor;
import com.bralevo.odbms.net.FTSRequest;
import com.bralevo.odbms.net.IndexDescription;
import com.bralevo.odbms.net.NetObject;
import com.bralevo.odbms.net.RPC;
import com.bralevo.odbms.net.RPC_CREATE_INDEX;
import com.bralevo.odbms.net.RPC_DELETE_INDEX;
import com.bralevo.odbms.net.RPC_OBJ_GWRITE;
import com.bralevo.odbms.net.RPC_SCH_CRTIDX;
import com.bralevo.odbms.net.RPC_SCH_DELCLS;
import com.bralevo.odbms.net.RPC_SCH_INSCLS;
import com.bralevo.odbms.net.RPC_SCH_REMIDX;
import com.bralevo.odbms.net.StreamedRPC;

import java.lang.reflect.Method;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class ORepObj {

	/**
	 * Set through setDatastoreInfo; getNetObject passes it to the schema lookup, loid allocation
	 * and object creation, so it must be set before that call.
	 */
	DatastoreInfo dInfo;
	
	/**
	 * Action codes written one byte per entry into rep_actionList by getNetObject; the value 3 is
	 * never written here.
	 */
	final private static byte REP_ACT_CREATE= (byte)0;
	final private static byte REP_ACT_WRITE= (byte)1;
	final private static byte REP_ACT_DELETE= (byte)2;
	final private static byte REP_ACT_CREATEINDEX = (byte)4;
	final private static byte REP_ACT_REMOVEINDEX = (byte)5;
	
	public ORepObj() {
		clear();
	}
	
	public void setDatastoreInfo(DatastoreInfo dInfo){
		this.dInfo = dInfo;
	}
	
	/**
	 * Entry i of rpc is the Integer type code and entry i of rpcParams is its argument array; add
	 * always appends to both, which keeps them aligned for replay and getNetObject.
	 */
	ArrayList rpc = new ArrayList();
	ArrayList rpcParams = new ArrayList();
	
	public void clear(){
		rpc.clear();
		rpcParams.clear();
	}
	
	public boolean isEmpty(){
		return (rpc.size()==0);
	}
	
	public void add(int rpcIdx, Object[] args) {
		rpc.add(new Integer(rpcIdx));
		rpcParams.add(args);
	}

	/**
	 * Replays calls in recorded order and stops at the first nonzero result, a DatastoreException
	 * with that error code; it and any other exception are rethrown wrapped.
	 */
	public void replay(StreamedRPC[] rpcs, SocketChannel sc) {
		int err = 0;
		try {
			for (int i=0; i<rpc.size(); ++i) {
				int rpcIndex = ((Integer)rpc.get(i)).intValue();
				Object[] args = (Object[])rpcParams.get(i);
				// 19 = create index, 20 = remove index
				if (rpcIndex == RPC_CREATE_INDEX.TYPE ||
						rpcIndex == RPC_DELETE_INDEX.TYPE) {
					IndexDescription index = (IndexDescription)args[0];
					boolean isCompoundIndexSupported = ((Boolean)args[1]).booleanValue();
					RPC theRpc;
					// Without compound index support, the single-field schema RPCs are used, so
					// only the first field name, the class loid and the mask are sent; any further
					// fields of the index are not replayed.
					if (!isCompoundIndexSupported) {
						String firstFieldName=index.getFieldDescriptions()[0].getFieldName();
						long classLoid=index.getIndexedClassLoid();
						int indexMask=index.getIndexMask();
						if (rpcIndex == RPC_CREATE_INDEX.TYPE) {
							theRpc = new RPC_SCH_CRTIDX(sc, firstFieldName, classLoid, indexMask, null);
						} else {
							theRpc = new RPC_SCH_REMIDX(sc, firstFieldName, classLoid, indexMask, null);
						}
					} else {
						if (rpcIndex == RPC_CREATE_INDEX.TYPE) {
							theRpc = new RPC_CREATE_INDEX(sc);
							((RPC_CREATE_INDEX)theRpc).initialize(index, null);
						} else {
							theRpc = new RPC_DELETE_INDEX(sc);
							((RPC_DELETE_INDEX)theRpc).initialize(index, null);
						}
					}
					err =theRpc.execute();
					if (err != 0) break;
				} else if (rpcIndex==RPC_SCH_INSCLS.TYPE) { // add class
                    // For class insert and delete, args holds the class name and a Long, passed
                    // straight to the RPC constructor.
                    RPC theRpc=new RPC_SCH_INSCLS(sc, (String)args[0], (Long)args[1], null);
                    err=theRpc.execute();
                    if(err!=0) break;
				} else if (rpcIndex==RPC_SCH_DELCLS.TYPE) { // remove class
                    RPC theRpc=new RPC_SCH_DELCLS(sc, (String)args[0], (Long)args[1], null);
                    err=theRpc.execute();
                    if(err!=0) break;
				} else {
					// Any other type code indexes into rpcs, so that array must hold an RPC at
					// every such recorded code. The arguments are copied into an array one slot
					// longer, which leaves the final parameter null, and passed to that RPC's
					// single initialize method before execute.
					RPC theRpc = rpcs[rpcIndex];
					Method m = getInitializeMethod(theRpc.getClass());
					Object[] params = new Object[args.length + 1];
					System.arraycopy(args, 0, params, 0, args.length);
					m.invoke(theRpc, params);
					err =theRpc.execute();
					if (err != 0) break;
				} 
			}
			if (err != 0) throw new DatastoreException(String.valueOf(err));
		} catch(Exception exc) {
            if(FTSRequest.DEBUG_FTS) System.err.println("in replay: "+exc.getClass().getName()+": "+exc.getMessage());
			if (FTSRequest.DEBUG_FTS) exc.printStackTrace(System.err);
			throw new RuntimeException("temp", exc);
		}
	}

	/**
	 * Searches the public methods, inherited ones included, and requires exactly one named
	 * initialize; a second match or no match raises a DatastoreException, since the reflective
	 * call could not pick a target.
	 */
	private static Method getInitializeMethod(Class clazz) throws Exception{
		Method[] mtds = clazz.getMethods();
		Method retval = null;
		for (int i=0; i<mtds.length; ++i) {
			if (mtds[i].getName().equals("initialize")) {
				if (retval!=null) {
					throw new DatastoreException(
							"assertion error: multiple initialize methods found in: "+clazz.getName());
				} else {
					retval = mtds[i];
				}
			}
		}
		if (retval==null) throw new DatastoreException(
				"assertion error: no initialize method found in: "+clazz.getName());
		return retval;
	}
	
	public NetObject getNetObject(DatastoreManager dm, long txnId){
		SchemaEditor editor= dm.getSchemaEditor();
		DatastoreSchemaClass dsc= editor.findClass("o_repobj", dInfo);
		DatastoreSchemaField rep_trId= dsc.findField("rep_trId");
		dsc.findField("rep_repId");
		DatastoreSchemaField rep_actionList= dsc.findField("rep_actionList");
		DatastoreSchemaField rep_objList= dsc.findField("rep_objList");
		DatastoreSchemaField rep_indexAttrList= dsc.findField("rep_indexAttrList");
		DatastoreSchemaField rep_indexTypeList= dsc.findField("rep_indexTypeList");
		// A fresh object with a newly allocated loid, allocated and flagged as new before any
		// field is written.
		DatastoreObject dos= new DatastoreObject(dm.getNewLoid(dInfo), dsc, dInfo);
		dos.allocate();
		dos.setIsNew(true);
		// txnId
		byte[] barr= new byte[8];
		putLong(barr, 0, txnId);
		dos.writeByteArray(rep_trId, barr);
		// actionList and objList grow together, one action byte and one 8-byte loid per entry.
		// indexAttrList and indexTypeList gain entries only for index actions, so their positions
		// match the index actions in order, not every entry.
		ByteBuffer
			actionList= new ByteBuffer(100), 
			objList= new ByteBuffer(800),
			indexAttrList= new ByteBuffer(8), indexTypeList= new ByteBuffer(1);
		for (int i=0; i<rpc.size(); ++i) {
			int rpcIndex = ((Integer)rpc.get(i)).intValue();
			Object[] args = (Object[])rpcParams.get(i);
			switch (rpcIndex) {
			// batch of objects with an operation (1 = write, 2 = delete, 3 = read)
			case RPC_OBJ_GWRITE.TYPE: {
				NetObject[] objs = (NetObject[])args[0];
				short operation = ((Short)args[1]).shortValue();
				if (operation==3) break;
				// Each object in the batch yields its own entry, and writes are split into create
				// for new objects and write for the others. Example: writing one new and one
				// existing object adds actions 0 then 1, plus 16 bytes of loids.
				for (int j=0; j<objs.length; ++j) {
					if(operation == RPC_OBJ_GWRITE.DELETE_OPERATION) {
						actionList.put(REP_ACT_DELETE);
					} else if(operation == RPC_OBJ_GWRITE.WRITE_OPERATION) {
						if(objs[j].isNew()) {
							actionList.put(REP_ACT_CREATE);
						} else {
							actionList.put(REP_ACT_WRITE);
						}
					} else {
						throw new DatastoreException("illegal op found in ORepObj::getNetObject");
					}
					objList.put(objs[j].getLOID());
				}
				break;
				}
			// single object delete
			case 0: {
				actionList.put(REP_ACT_DELETE);
				objList.put(((NetObject)args[0]).getLOID());
				break;
				}
			// 19 = create index, 20 = remove index
			case RPC_CREATE_INDEX.TYPE:
			case RPC_DELETE_INDEX.TYPE: {
				byte action;
				IndexDescription index = (IndexDescription)args[0];
				long clsLoid = index.getIndexedClassLoid();
				int indexMask = index.getIndexMask();
				long loid;
				// A named index is identified by its own loid, an unnamed one by the loid of its
				// first field.
				if (index.getIndexName()!=null)
				{
					loid = index.getIndexLoid();
				}
				else
				{
					loid = index.getFieldDescriptions()[0].getFieldLoid();
				}
				action = (rpcIndex==RPC_CREATE_INDEX.TYPE)? REP_ACT_CREATEINDEX: REP_ACT_REMOVEINDEX;
				actionList.put(action);
				objList.put(clsLoid);
				indexAttrList.put(loid);
				// The byte cast keeps only the low 8 bits of the mask.
				indexTypeList.put((byte)indexMask);
				break;
				}
			// Class insert and delete calls, and any other recorded type, add nothing to the
			// object.
			default:
				break;
			}
		}
		dos.writeDynamicType(rep_actionList, actionList.getBytes());
		dos.writeDynamicType(rep_objList, objList.getBytes());
		dos.writeDynamicType(rep_indexAttrList, indexAttrList.getBytes());
		dos.writeDynamicType(rep_indexTypeList, indexTypeList.getBytes());
		return dos;
	}
	
	/**
	 * Writes l big-endian into arr[pos] to arr[pos+7], least significant byte last. The mask after
	 * each shift clears the sign bits that the arithmetic shift brings in for negative values.
	 * Example: 0x0102 gives six zero bytes, then 01 and 02.
	 */
	private static void putLong(byte[] arr, int pos, long l) {
		for (int i=7; i>=0; --i) {
			arr[pos+i]= (byte)(l&0xffL);
			l>>=8;
			l &= 0x00ffffffffffffffL;
		}
	}
	
	/**
	 * Growable byte array; getBytes returns a copy trimmed to the pos bytes written so far.
	 */
	private static class ByteBuffer{
		private byte[] arr;
		int pos;
		public ByteBuffer(int capacity) {
			arr= new byte[capacity];
		}
		public byte[] getBytes() {
			byte[] retval= new byte[pos];
			System.arraycopy(arr, 0, retval, 0, pos);
			return retval;
		}
		public void put(byte b) {
			checkSize(1);
			arr[pos]= b;
			pos++;
		}
		public void put(long l) {
			checkSize(8);
			ORepObj.putLong(arr, pos, l);
			pos+= 8;
		}
		/**
		 * When fewer than size bytes remain, the array is doubled once and the written prefix is
		 * copied over; the callers start with capacities 100, 800, 8 and 1.
		 */
		private void checkSize(int size) {
			if (arr.length - pos < size) {
				byte[] newArr= new byte[arr.length*2];
				System.arraycopy(arr, 0, newArr, 0, arr.length);
				arr= newArr;
			}
		}
	}
	
}
