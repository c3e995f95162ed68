package milero.share.provider;

/**
 * Task states and connection types shared by the share screens and the task queue.
 */
public interface ShareTarget {
	int TASK_STATE_FAILED = -1;
	int TASK_STATE_RUNNING = 0;
	int TASK_STATE_SUCCESS = 1;
	int TASK_STATE_PENDING = 2;

	int CONN_TYPE_NONE = 0;
	int CONN_TYPE_MOBILE = 1;
	int CONN_TYPE_NET = 2;
}
