class EventPump implements Runnable {
    private final SyncService owner;
    
    EventPump(SyncService owner) {
        this.owner = owner;
    }
    
    public void run() {
        Object obj;

        while (true) {
            try {
                obj = SyncService.getQueue(owner).next();

                if (obj instanceof EmptyMarker2) {
                    return;
                }

                if (obj instanceof ActionMessage) {
                    if (SyncService.getListeners(owner).size() > 0) {
                        for (int i = 0; i < SyncService.getListeners(owner).size(); i++) {
                            ((Callback) SyncService.getListeners(owner).elementAt(i)).onEvent(
                                    ((ActionMessage) obj).getId(),
                                    ((ActionMessage) obj).getArgument());
                        }
                    }
                }

                if (obj instanceof TaggedValue) {
                    if (SyncService.getListeners(owner).size() > 0) {
                        for (int i = 0; i < SyncService.getListeners(owner).size(); i++) {
                            ((Callback) SyncService.getListeners(owner).elementAt(i)).onResult(
                                    ((TaggedValue) obj).getTag(),
                                    ((TaggedValue) obj).getData(),
                                    ((TaggedValue) obj).getValue());
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }
    
    
}
