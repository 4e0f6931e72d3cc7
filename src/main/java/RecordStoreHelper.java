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
	RecordStore store=null;
	int recordId=-1;
	String storeName;
	public RecordStoreHelper(String name){
		storeName=name;
	}
	public void open(){
		try{
			// true creates the store if it does not exist yet.
			store=RecordStore.openRecordStore(storeName, true);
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
			store.closeRecordStore();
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
			if(store.getNumRecords()==0){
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
	public void save(int[][]partyStats,boolean[]flags,int[]questStages,int level,int stage,int scene,int x,int y,int offsetX,int offsetY,int facing,int questIndex,boolean gateTalkDone,boolean permitGranted,int phase){
		open();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);
		try{
			// Every row of partyStats is written (3 x 36 ints), then the 50 flags, the 5 quest stages
			// and the twelve single values, in the order load puts them in slots 163 to 174.
			for(int j=0; j<partyStats.length;j++){
				for(int i=0; i<partyStats[j].length;i++){
					dos.writeInt(partyStats[j][i]);
				}
			}
			for(int i=0;i<flags.length;i++)dos.writeBoolean(flags[i]);
			for(int i=0;i<questStages.length;i++)dos.writeInt(questStages[i]);
			dos.writeInt(level);
			dos.writeInt(stage);
			dos.writeInt(scene);
			dos.writeInt(x);
			dos.writeInt(y);
			dos.writeInt(offsetX);
			dos.writeInt(offsetY);
			dos.writeInt(facing);
			dos.writeInt(questIndex);
			dos.writeBoolean(gateTalkDone);
			dos.writeBoolean(permitGranted);
			dos.writeInt(phase);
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
			recordId=store.addRecord(record,0,record.length);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		
		close();
	}
	public int[] load(){
		// Slots 0 to 174 are filled; the rest stay 0, as does the whole array when the store is
		// empty or reading fails.
		int []data=new int[200];
		open();
		try{
			// Counted on the store opened above: isEmpty would close it again on an emulator that
			// does not count nested opens.
			if(store.getNumRecords()!=0){
				// Only record ID 1 is read, which is the first record added to the store.
				byte[] record=store.getRecord(1);
				ByteArrayInputStream bis = new ByteArrayInputStream(record);
				DataInputStream dis=new DataInputStream(bis);
				// layout: 3 x 36 ints, 50 flags stored as 0/1, 5 ints, 9 ints, 2 flags, 1 int
				try{
					for(int i=0;i<108;i++){
					data[i]=dis.readInt();
				}
				for(int i=0; i<50; i++){
					if(dis.readBoolean()){
						data[i+108]=1;
					}
					else{
						data[i+108]=0;
					}
				}
				for(int i=0;i<14;i++){
					data[i+158]=dis.readInt();
				}
				for(int i=0; i<2; i++){
					data[i+172]=dis.readBoolean()?1:0;
				}
				data[174]=dis.readInt();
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
		return data;
	}
}
