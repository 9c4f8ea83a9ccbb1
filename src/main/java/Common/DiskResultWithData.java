/*
 * An immutable pair of a result and a time. Create rejects a null result but stores any time
 * value, zero or negative included.
 */
package Common;

import Common.Enums.DiskResult;

/**
 * The result of a disk operation and how long it took.
 */
public class DiskResultWithData {
    private final DiskResult __DiskResult;
    private final long __OperationTime;

    /**
     * Private, so every instance passes Create's null check.
     */
    private DiskResultWithData(DiskResult diskResult, long operationTime) {
        __DiskResult = diskResult;
        __OperationTime = operationTime;
    }

    public static DiskResultWithData Create(DiskResult diskResult, long operationTime) {
        if (diskResult == null) throw new IllegalArgumentException("diskResult");
        return new DiskResultWithData(diskResult, operationTime);
    }

    public DiskResult DiskResult() {
        return __DiskResult;
    }

    /**
     * Operation time in microseconds
     */
    public long OperationTime() {
        // Returned unchanged; no unit conversion happens here.
        return __OperationTime;
    }
}
