package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

import com.tordefen.mobile.cobraobdlibrary.CobraOBDLibrary;
import com.tordefen.mobile.cobraobdlibrary.device.CobraOBDDevice;
import com.tordefen.mobile.cobraobdserverlibrary.CobraOBDServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.ServerCommand;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 	Timer task to check for server commands and process them. 
 */

public class ProcessServerCommandsTask extends TimerTask {

	
	
	private static ProcessServerCommandsTask _instance=null;
	private boolean _running=false;

	
	private ProcessServerCommandsTask(){
		
		
	}
	
	
	/**
	 * Passing true shuts down the old instance's executor before replacing it; false behaves like
	 * getInstance().
	 */
	public static ProcessServerCommandsTask getInstance(boolean create){
		//In the case of this class to create means to release the previous instance
		//and create a new instance.
		if(!create){
			return getInstance();
		}else{
				if (_instance!=null){
					_instance.release();
				}
				_instance = new ProcessServerCommandsTask();
				return _instance;
		}
			
	}
	
	/**
	 * Lazily creates the shared instance; there is no synchronization, so concurrent first calls
	 * can each create one.
	 */
	public static ProcessServerCommandsTask getInstance(){
	
		if (_instance==null){
			_instance = new ProcessServerCommandsTask();
		}
		return _instance;
	}
	
	

	/**
	 * Stops new work on the executor; a worker already running finishes. A later run() creates a
	 * fresh executor.
	 */
	public void release() {
		if (jobExecutor != null) {
			jobExecutor.shutdown();
			jobExecutor = null;
		}
	}
	
	
	
	private ExecutorService jobExecutor = Executors.newSingleThreadExecutor(); 
	
	@Override
	public void run() {
		// A TimerTask may be run again after release(), so the executor is recreated instead of
		// failing on a null or shut-down one.
		if (jobExecutor==null || jobExecutor.isShutdown() || jobExecutor.isTerminated()){
			jobExecutor=Executors.newSingleThreadExecutor();
		}
		//Hand over the worker actions to the executor service.
		jobExecutor.execute(new ProcessServerCommandWorker());
	}
	
	/**
	 * Fetches and handles server commands one at a time until none are left, only when a user with
	 * contracts, a network and a connected dongle are all present.
	 */
	private static String obdDeviceId(User user){
		// the contract whose serial number the paired dongle carries (its first 11 characters, as the pairing matches it)
		CobraOBDDevice dongle=CobraOBDLibrary.getInstance().getActiveDongle();
		String sn=dongle==null ? null : dongle.getSN();
		for (int i=0; i<user.getNumOfContracts(); i++){
			String serial=user.getContract(i).serialNumber;
			if (sn!=null && serial!=null && sn.equals(serial.substring(0, Math.min(11, serial.length()))))
				return user.getContract(i).deviceId;
		}
		for (int i=0; i<user.getNumOfContracts(); i++){
			if (user.getContract(i).getDeviceType()==CobraServerLibrary.DEVICETYPE.DEVICE_TYPE_OBD)
				return user.getContract(i).deviceId;
		}
		return user.getContract(0).deviceId;
	}

	class ProcessServerCommandWorker implements Runnable{
		
		@Override
		public void run() {
			Logger.debug("ProcessServerCommandTask", "Starting ProcessServerCommandWorker");

			boolean ignore=false;
			String deviceId=null;
			
			CobraServerLibrary commHandler=CobraServerLibrary.getInstance();
			if (commHandler==null){
				Logger.debug("ProcessServerCommandTask", "No Server Comm Handler instance found");
				ignore=true;
			}
			else{
				
				// Commands are fetched for the device of the contract the paired dongle belongs to,
				// else of the first OBD contract (else the first contract's).
				if (commHandler.getUser()==null || commHandler.getUser().getNumOfContracts()==0){
					ignore=true;
					Logger.debug("ProcessServerCommandTask", "No contracts found");
				}
				else
					deviceId=obdDeviceId(commHandler.getUser());
				
				if (!commHandler.networkAvailable()){
					ignore=true;
					Logger.debug("ProcessServerCommandTask", "No connection available, exiting");						
				}
				else{
				
					CobraOBDDevice dongle=CobraOBDLibrary.getInstance().getActiveDongle();
					//State 32: dongle connected
					if (dongle==null || dongle.getState()!=32){
						ignore=true;
						Logger.debug("ProcessServerCommandTask", "No OBD dongle connected");						
					}
					else{
						
						//OK, we are ready to process a server command.
						if (deviceId==null && !ignore){
							deviceId=commHandler.getUser().getContract(0).deviceId;
						}
						
					}
				}
				
			}
				
			if (ignore){
					Logger.debug("ProcessServerCommandTask", "Ignoring server command because invalid status");
				
			}
			else{
				boolean end=false;
				// Loops until getFirstCommand returns null or fetching or deleting throws; such an
				// exception is logged and ends this pass, while a processing failure is logged and the loop goes on.
				while (!end){
					try{
						Logger.debug("ProcessServerCommandTask", "Checking for available server commands");
						
						ServerCommand sc=commHandler.getFirstCommand(deviceId);
						
						if (sc!=null){
							//Delete from server
							Logger.debug("ProcessServerCommandTask", "Deleting serverCommand with Id: "+sc.getId());
							// The command is deleted before it is processed, so a failure in
							// processServerCommand does not cause it to be fetched again.
							commHandler.deleteServerCommand(sc.getId());

							//Now, do what has to be done with the server command
							Logger.debug("ProcessServerCommandTask", "Calling processServerCommand");
							try{
								CobraOBDServerLibrary.getInstance().getServerMainServiceInstance().processServerCommand(sc);
							}catch (Exception e){
								Logger.debug("ProcessServerCommandTask", "Error processing serverCommand with Id: "+sc.getId()+": "+e);
							}
						}
						else{
							Logger.debug("ProcessServerCommandTask", "No more server commands to process");
							end=true;
						}						
						
					}catch (Exception e){
						Logger.debug("ProcessServerCommandTask", "Error checking server commands: "+e);
						end=true;
					}
				}
				
			}
			
			Logger.debug("ProcessServerCommandTask", "Check Server commands task finished");
		}
		
	}
	
	
	

	
	
}
