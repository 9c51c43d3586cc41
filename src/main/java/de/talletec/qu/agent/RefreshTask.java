package de.talletec.qu.agent;

public final class RefreshTask implements Runnable {
	@Override
	public final void run() {
		AgentLogger.refreshState(AgentLogger.appContext);
		if (AgentLogger.wifiManager != null) {
			AgentLogger.wifiManager.startScan(); // results arrive at ScanReceiver
		}
		new Thread(new UploadTask(AgentLogger.appContext)).start();
		AgentLogger.handler.postDelayed(this, 15 * 60 * 1000); // 15 minutes
	}
}
