import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RecordStoreHelper{
	RecordStore s=null;
	int id=-1;
	String storeName;
	public RecordStoreHelper(String str){
		storeName=str;
	}
	public void open(){
		try{
			// true creates the store if it does not exist yet.
			s=RecordStore.openRecordStore(storeName, true);
		}
		catch(RecordStoreFullException rsf){
			rsf.printStackTrace();
		}
		catch(RecordStoreNotFoundException rsnf){
			rsnf.printStackTrace();
		}
		catch(RecordStoreException rse){
			rse.printStackTrace();
		}
	}
	public void close(){
		try{
			s.closeRecordStore();
		}
		catch(RecordStoreNotOpenException rsnf){
			rsnf.printStackTrace();
		}
		catch(RecordStoreException rse){
			rse.printStackTrace();
		}		
	}
	public boolean isEmpty(){
		open();
		try{
			if(s.getNumRecords()==0){
				close();
				return true;
			}
		}
		catch(RecordStoreNotOpenException rsnf){
			rsnf.printStackTrace();
		}
		close();
		return false;
	}
	
	public void delete(){
		try{
			RecordStore.deleteRecordStore(storeName);
		}
		catch(RecordStoreNotFoundException rsnf){
			rsnf.printStackTrace();
		}
		catch(RecordStoreException rse){
			rse.printStackTrace();
		}		
	}
	public void save(int[][]b,boolean[]p,int[]c,int sc,int r,int s1,int s2,int s3,int s4,int s5,int s6,int s7,boolean t1,boolean t2,int s8){
		open();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			// Every row of b is written (3 x 36 ints), then the 50 flags of p, the 5 ints of c and
			// the twelve single values, in the order load puts them in slots 163 to 174.
			for(int j=0; j<b.length;j++){
				for(int i=0; i<b[j].length;i++){
					dos.writeInt(b[j][i]);
				}
			}
			for(int i=0;i<p.length;i++)dos.writeBoolean(p[i]);
			for(int i=0;i<c.length;i++)dos.writeInt(c[i]);
			dos.writeInt(sc);
			dos.writeInt(r);
			dos.writeInt(s1);
			dos.writeInt(s2);
			dos.writeInt(s3);
			dos.writeInt(s4);
			dos.writeInt(s5);
			dos.writeInt(s6);
			dos.writeInt(s7);
			dos.writeBoolean(t1);
			dos.writeBoolean(t2);
			dos.writeInt(s8);
		}
		catch(IOException e){
			e.printStackTrace();
		}
		byte[] record=bos.toByteArray();
		try{
			bos.close();
			dos.close();
		}
		catch(IOException e){
			e.printStackTrace();
		}
	
		try{
			// Each save appends a new record, and id keeps its record ID.
			id=s.addRecord(record,0,record.length);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		close();
	}
	public int[] load(){
		// Slots 0 to 174 are filled; the rest stay 0, as does the whole array when the store is
		// empty or reading fails.
		int []r=new int[200];
		open();
		try{
			// Counted on the store opened above: isEmpty would close it again on an emulator that
			// does not count nested opens.
			if(s.getNumRecords()!=0){
				// Only record ID 1 is read, which is the first record added to the store.
				byte[] record=s.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis=new DataInputStream(bis);
				// layout: 3 x 36 ints, 50 flags stored as 0/1, 5 ints, 9 ints, 2 flags, 1 int
				try{
					for(int i=0;i<108;i++){
					r[i]=dis.readInt();
				}
				for(int i=0; i<50; i++){
					if(dis.readBoolean()){
						r[i+108]=1;
					}
					else{
						r[i+108]=0;
					}
				}
				for(int i=0;i<14;i++){
					r[i+158]=dis.readInt();
				}
				for(int i=0; i<2; i++){
					r[i+172]=dis.readBoolean()?1:0;
				}
				r[174]=dis.readInt();
				}
				catch(IOException e){
					e.printStackTrace();
				}
				try{
					dis.close();
					bis.close();
				}
				catch(IOException e){
					e.printStackTrace();
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		close();
		return r;
	}
}
