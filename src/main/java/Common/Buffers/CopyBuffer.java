/*
 * Pairs a ByteBuffer with the disk result of the operation that filled it, a valid-data size and
 * allocation bookkeeping that is written to the buffer log. A caller claims a buffer with
 * Allocate, giving an owner and a share count, and each holder then calls Free. The buffer returns
 * to the Free state once that count reaches zero. Size is tracked apart from capacity: SetSize
 * also moves the limit, while the copy methods change position and limit under a lock on the
 * ByteBuffer and afterwards put the limit back to Size.
 */
package Common.Buffers;

import Common.AtolaLogger;
import Common.DiskResultWithData;
import Common.Enums.AtolaLogType;
import Common.Enums.DiskResult;
import Common.Helper;
import Common.Native;

import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

public class CopyBuffer {

    /**
     * Null after the size-only constructors until Setup or SetResultAndSize runs, and DiskResult()
     * then reports Error.
     */
    private DiskResultWithData __DiskResultWithData;
    private ByteBuffer __Buffer;
    /**
     * Length of valid data, kept between 0 and capacity by Setup and SetSize; the copy methods
     * restore the limit to this value.
     */
    private int __Size;
    /**
     * Thread that last called Allocate; it is only printed by toString.
     */
    private Thread __ThreadAllocator;
    private CopyBufferState __State = CopyBufferState.Free;

    /**
     * Cleared by the final Free, while __LastOwner keeps the same object so the log still shows
     * who held the buffer.
     */
    private Object __Owner;

    private Object __LastOwner;
    /**
     * Number of Free calls still expected before the state goes back to Free.
     */
    private volatile int __AllocationCount;

    /**
     * Name of the buffer for logging purpose
     */
    private String __AliasName = "";

    /**
     * "N" index of buffer that was read natively into it for logging purpose,
     * <  0 if allocated by this class
     */
    private int __ExternalIndex = -1;

    public CopyBuffer(int copyBufferSize) {
        if (copyBufferSize <= 0) throw new IllegalArgumentException("copyBufferSize <= 0");
        // allocateDirect returns a zero-filled buffer with position 0 and limit equal to capacity.
        __Buffer = ByteBuffer.allocateDirect(copyBufferSize);
        __DiskResultWithData = null;
        __Size = copyBufferSize;
    }

    /**
     * Builds a view of bytes [position, limit) of targetBuffer that shares its contents, so writes
     * through either object are seen by both. For example, position 0x200 and limit 0x600 give a
     * Size of 0x400. Position is set before limit, so position must not exceed the source's
     * current limit.
     */
    public CopyBuffer(
            final CopyBuffer targetBuffer,
            final int position,
            final int limit) {
        final ByteBuffer buffer = targetBuffer.Buffer();
        final int previousPosition = buffer.position();
        final int previousLimit = buffer.limit();
        try {
            buffer.position(position);
            buffer.limit(limit);
            __Buffer = buffer.slice();
            __Size = limit-position;

            // Bookkeeping is copied but __Owner is not, so the view's Owner() is null until it is
            // allocated itself.
            __AllocationCount = targetBuffer.__AllocationCount;
            __AliasName = targetBuffer.__AliasName;
            __DiskResultWithData = targetBuffer.__DiskResultWithData;
            __ExternalIndex = targetBuffer.__ExternalIndex;
            __IsByteBufferCompressed = targetBuffer.__IsByteBufferCompressed;
            __LastOwner = targetBuffer.__LastOwner;
            __State = targetBuffer.__State;
            __ThreadAllocator = targetBuffer.__ThreadAllocator;
        } finally {
            // Running this in finally restores the source's position and limit even when the
            // position or limit call throws.
            buffer.limit(previousLimit);
            buffer.position(previousPosition);
        }
    }

    public CopyBuffer(int copyBufferSize, String aliasName) {
        this(copyBufferSize);
        if (aliasName == null) throw new IllegalArgumentException("aliasName");
        __AliasName = aliasName;
    }

    /**
     * Carries only a result: Buffer() returns null and Size() stays 0, and each byte-access method
     * here dereferences the buffer.
     */
    public CopyBuffer(DiskResultWithData result) {
        if (result == null) throw new IllegalArgumentException("result");
        __Buffer = null;
        __DiskResultWithData = result;
    }

    public CopyBuffer(DiskResult result) {
        this(DiskResultWithData.Create(result,0));
    }

    /**
     * Wraps an externally provided buffer.
     */
    public CopyBuffer(final ByteBuffer byteBuffer, final int externalIndex) {
        this(DiskResult.Ok);
        Preconditions.checkArgument(externalIndex >= 0);
        Preconditions.checkNotNull(byteBuffer);
        __AliasName = "N" + externalIndex;
        __ExternalIndex = externalIndex;
        __Buffer = byteBuffer;
        __Size = __Buffer.capacity();
    }

    /**
     * With a count of 2, the first call logs [FR-] and leaves the count at 1, and the second drops
     * it to 0, clears the owner and marks the buffer Free.
     */
    void Free() {
        __AllocationCount--;
        if (__AllocationCount <= 0) {
            __State = CopyBufferState.Free;
            __Owner = null;

            AtolaLogger.Write(AtolaLogType.Buffers, "[FRE] %s", this);
        } else {
            AtolaLogger.Write(AtolaLogType.Buffers, "[FR-] %s", this);
        }
    }

    public ByteBuffer Buffer() {
        return __Buffer;
    }

    public int Size() {
        return __Size;
    }

    public String AliasName() {
        return __AliasName;
    }

    public final CopyBufferState State(){ return __State; }

    public final DiskResultWithData Result(){ return __DiskResultWithData; }

    /**
     * Both owner fields are set, and the limit goes back to capacity so that a size set by an
     * earlier user does not cut off the next one. Position and Size are left unchanged.
     */
    public void Allocate(
            int allocationCount,
            Object owner
    ) {
        if (owner == null) throw new IllegalArgumentException("owner");
        if (allocationCount <= 0) throw new IllegalArgumentException("allocationCount <= 0");
        __AllocationCount = allocationCount;
        __State = CopyBufferState.Allocated;
        __ThreadAllocator = Thread.currentThread();
        __Owner = owner;
        __LastOwner = owner;
        if (__Buffer.limit() != __Buffer.capacity()) {
            __Buffer.limit(__Buffer.capacity());
        }
        AtolaLogger.Write(AtolaLogType.Buffers, "[ALL] %s", this);
    }

    public void Get(byte[] byteData, int offset) {
        if (byteData == null) throw new IllegalArgumentException("byteData");
        // The check uses Size, not capacity, and the read below is relative, so offset plus the
        // array length must also fit within the current limit.
        if (byteData.length + offset > Size()) throw new IllegalArgumentException("byteData.length + offset > DataSize()");
        __Buffer.position(offset);
        __Buffer.get(byteData);
    }

    /**
     * Unlike Setup, this also moves the limit to dataSize through SetSize.
     */
    public void SetResultAndSize(DiskResultWithData resultWithData, int dataSize) {
        __DiskResultWithData = resultWithData;
        SetSize(dataSize);
    }

    /**
     * Only __Size changes here; the ByteBuffer limit stays where it was.
     */
    public void Setup(DiskResultWithData resultWithData, int dataSize) {
        Preconditions.checkArgument(dataSize >= 0 && dataSize <= __Buffer.capacity());

        __DiskResultWithData = resultWithData;
        __Size = dataSize;
    }

    public boolean IsFree() {
        return CopyBufferState.Free.equals(__State);
    }

    /**
     * Writes from position 0 and leaves the position after the last byte. A relative put throws
     * BufferOverflowException when the array is longer than the current limit.
     */
    public void FillBuffer(byte[] bytes) {
        if (bytes == null) throw new IllegalArgumentException("bytes");
        __Buffer.position(0);
        __Buffer.put(bytes);
    }

    public void FillBuffer(ByteBuffer buffer) {
        Preconditions.checkNotNull(buffer);
        Preconditions.checkArgument(buffer.capacity() <= __Buffer.capacity());
        // The whole capacity of the source is copied to offset 0, and the check above guarantees
        // it fits in this buffer's capacity.
        Native.CopyBuffer(buffer, __Buffer, 0, buffer.capacity());
    }

    /**
     * Absolute puts ignore the position, so start + count must not exceed the current limit; the
     * position is left at start.
     */
    public void Fill(int start, int count, byte val) {
        __Buffer.position(start);
        for (int i = 0; i < count; i++) {
            __Buffer.put(start + i, val);
        }
    }

    public void FillWithZeroes() {
        // Resetting the limit to capacity first lets the absolute puts reach every byte.
        EnsurePositionLimit();
        Fill(0, __Buffer.capacity(),(byte)0x00);
    }

    @Override
    public String toString() {

        // Prints alias, external index, result name, allocation count, identity hash, allocating
        // thread, owner and last owner.
        return String.format("%s [%d]: %s | %d - %d - %s - %s - %s",
                __AliasName
                , __ExternalIndex
                , (__DiskResultWithData == null) ? "null" : __DiskResultWithData.DiskResult().name()
                , __AllocationCount
                , hashCode()
                , (__ThreadAllocator == null) ? "null" : __ThreadAllocator.getName()
                , (__Owner == null ? "null" : __Owner)
                , (__LastOwner == null ? "null" : __LastOwner)
                );
    }

    public String DataString() {
        final StringBuilder result = new StringBuilder();

        // Absolute reads of the first 16 bytes, printed as signed decimal values, so the limit
        // must be at least 16.
        for (int i = 0; i < 16; i++) {
            result.append(__Buffer.get(i)).append(" ");
        }
        return result.toString();

    }

    /**
     * Only stored here and carried over by the slice constructor.
     */
    private boolean __IsByteBufferCompressed = false;

    public void SetByteBufferCompressed(boolean value) {
        __IsByteBufferCompressed = value;
    }

    public boolean IsByteBufferCompressed() {
        return __IsByteBufferCompressed;
    }

    public Object Owner() {
        return __Owner;
    }

    public Object LastOwner() {
        return __LastOwner;
    }

    /**
     * Returns a hex view of {@code count} bytes starting at byte {@code offset}
     */
    public String DumpBytes(int offset, int count) {
        __Buffer.position(offset);
        final byte[] bytes = new byte[count];
        // Relative read, leaving the position at offset + count; the range must lie within the
        // current limit.
        __Buffer.get(bytes, 0, count);
        return Helper.BytesToHexView(bytes);
    }

    public DiskResult DiskResult() {
        if (__DiskResultWithData == null) {
            // A missing result counts as Error, so IsErrorDiskResult is true for a buffer that was
            // never given a result.
            return DiskResult.Error;
        }
        return __DiskResultWithData.DiskResult();
    }

    /**
     * "N" index of buffer that was read natively into it for logging purpose,
     * <  0 if allocated by this class
     */
    public int ExternalIndex() {
        return this.__ExternalIndex;
    }

    /**
     * Copies data into a buffer and moves pointers accordingly.
     *
     * <p>For example, if we call<br/>
     * {@code 
     *  this.CopyWithTargetOffset(that, 0x2000, 0x1000)
     * }<br/>
     * then {@code [0...0x1000)} bytes are copied to {@code that[0x2000...0x3000)}.
     *</p>
     */
    public void CopyWithTargetOffset(final CopyBuffer targetBuffer, final int offset, final int byteLength) {
        Preconditions.checkArgument(offset>=0 && offset+byteLength <= targetBuffer.Size());
        Preconditions.checkNotNull(targetBuffer);
        synchronized (__Buffer) {
            synchronized (targetBuffer.Buffer()) {
                // The relative put advances the target's position by byteLength; the target's
                // limit is left unchanged.
                targetBuffer.Buffer().position(offset);
                __Buffer.position(0);
                // The temporary limit makes put transfer exactly byteLength bytes instead of
                // everything up to Size.
                __Buffer.limit(byteLength);
                targetBuffer.Buffer().put(__Buffer);
                __Buffer.limit(__Size);
            }
        }
    }

    /**
     * Copies data into the {@code targetBuffer} and moves pointers accordingly.
     *
     * <p>For example, if we call<br/>
     * {@code 
     *  this.CopyWithThisOffset(that, 0x2000, 0x1000)
     * }<br/>
     * then {@code this[0x2000...0x3000)} bytes are copied to {@code that[0...0x1000)}.
     *</p>
     */
    public void CopyWithThisOffset(final CopyBuffer targetBuffer, final int offset, final int byteLength) {
        Preconditions.checkArgument(offset>=0 && offset+byteLength <= Size());
        Preconditions.checkNotNull(targetBuffer);
        synchronized (__Buffer) {
            synchronized (targetBuffer.Buffer()) {
                // The target receives the bytes at [0, byteLength), and afterwards its position is
                // byteLength.
                targetBuffer.Buffer().position(0);
                __Buffer.position(offset);
                // Bounding the source at offset + byteLength stops the copy at the requested end;
                // the limit is then restored to Size, not capacity.
                __Buffer.limit(offset+byteLength);
                targetBuffer.Buffer().put(__Buffer);
                __Buffer.limit(__Size);
            }
        }
    }

    /**
     * Keeps __Size and the limit equal, so later relative reads and writes stop at the data
     * length.
     */
    public void SetSize(final int transferSize) {
        Preconditions.checkArgument(transferSize >= 0 && transferSize <= __Buffer.capacity());
        __Size = transferSize;
        synchronized (__Buffer) {
            __Buffer.limit(transferSize);
        }
    }

    public void EnsurePositionLimit() {
        // The lock is only taken when position or limit differ from 0 and capacity.
        if (__Buffer.limit() != __Buffer.capacity() || __Buffer.position() != 0) {
            synchronized (__Buffer) {
                __Buffer.position(0);
                __Buffer.limit(__Buffer.capacity());
            }
        }
    }

    public boolean IsNative() {
        // True for wrapped external buffers and for views sliced from them, since both are the
        // only places the index is set.
        return this.__ExternalIndex >= 0;
    }

    /**
     * Moves {@code transferSize} bytes starting at {@code offset} to the start of the buffer.
     */
    public void ShiftData(final int offset, final int transferSize) {
        synchronized (__Buffer) {
            // With offset 0x100 and transferSize 0x200, bytes [0x100, 0x300) end up at [0, 0x200)
            // and the position ends at 0x200. Reads use absolute indexes and writes advance the
            // position from 0.
            __Buffer.position(0);
            __Buffer.limit(__Buffer.capacity());
            for (int i = 0; i < transferSize; i++) {
                __Buffer.put(__Buffer.get(i+offset));
            }
        }
    }

    /**
     * Operation time in microseconds
     */
    public long OperationTimeInMicroseconds() {
        return __DiskResultWithData.OperationTime();
    }

    /**
     * Timeout counts as an error along with Error, and so does a missing result, through
     * DiskResult().
     */
    public boolean IsErrorDiskResult() {
        DiskResult res = DiskResult();
        return res == DiskResult.Error || res == DiskResult.Timeout;
    }
}
