/**
 * Drains the owner's dispatcher queue in a loop and hands each event to every registered
 * TaskListener until an EmptyMarker arrives. ActionEvent items go to onEvent with their key and
 * value. Other TaggedValue items go to onEventWithData with key, data and value. Items of any
 * other type are dropped.
 */
class QueueWorker implements Runnable {
    private final CogSyncService owner;
    
    QueueWorker(CogSyncService owner) {
        this.owner = owner;
    }
    
    public void run() {
        Object obj;

        while (true) {
            try {
                // Any exception from the queue or from a listener is caught below, so the loop
                // keeps running.
                obj = CogSyncService.getDispatcher(owner).takeFirst();

                if (obj instanceof EmptyMarker) {
                    return;
                }

                // ActionEvent is a TaggedValue too, so it is tested first.
                if (obj instanceof ActionEvent) {
                    if (CogSyncService.listenersOf(owner).size() > 0) {
                        // Size is read again on each pass, so listeners added during dispatch are
                        // reached too.
                        for (int i = 0; i < CogSyncService.listenersOf(owner).size(); i++) {
                            ((TaskListener) CogSyncService.listenersOf(owner).elementAt(i)).onEvent(
                                    ((ActionEvent) obj).getKey(),
                                    ((ActionEvent) obj).getValue());
                        }
                    }
                } else if (obj instanceof TaggedValue) {
                    if (CogSyncService.listenersOf(owner).size() > 0) {
                        for (int i = 0; i < CogSyncService.listenersOf(owner).size(); i++) {
                            ((TaskListener) CogSyncService.listenersOf(owner).elementAt(i)).onEventWithData(
                                    ((TaggedValue) obj).getKey(),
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
