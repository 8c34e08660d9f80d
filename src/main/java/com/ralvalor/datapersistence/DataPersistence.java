/*
 * Keeps tagged byte arrays in one shared instance backed by an encrypted SimpleStorage named
 * "pin". getInstance builds that instance from the application context. addData, getData and
 * deleteData check their arguments, then create the storage on first use and pass the call to it,
 * all under a lock on the class object.
 */
package com.ralvalor.datapersistence;

import android.content.Context;

import com.ralvalor.simplestorage.SimpleStorage;

/**
 * This class is singletons
 *
 */
public class DataPersistence
{
    public static final int RET_OK = 0;
    public static final int ERROR = -1;
    /**
     * Returned for an empty tag or oversized data as well as for null arguments.
     */
    public static final int ERROR_PARAM_NULL = -10;

    private static final String fileName = "datapersistence.data";

    private static final String TAG = "DataPersistence";

    private static DataPersistence mInstance = null;
    private Context context;

    //应用程序安装路径
    private byte[] appPackagePath = null;

    //应用程序包名
    private byte[] appPackageName = null;

    //数据存储文件路径
    private byte[] dataFilePath = null;

    private SimpleStorage simpleStorage;



    public static DataPersistence getInstance(Context context) {
        if (context == null) {
            return null;
        }

        // Checked twice, once without the lock and once with it, so concurrent first calls build
        // only one instance.
        if (mInstance == null)
        {
            synchronized (DataPersistence.class)
            {
                if (mInstance == null)
                {
                    // The application context is kept, so the singleton does not hold on to the
                    // caller's activity.
                    mInstance = new DataPersistence(context.getApplicationContext());
                }
            }
        }
        return mInstance;
    }

    /**
     * 添加数据
     * @param dataTag 数据的索引tag
     * @param data 数据，长度不超过65535字节
     * @return 如果成功，返回0，参数为空或不合法，返回-10
     */
    public int addData(String dataTag, byte[] data)
    {
        synchronized (DataPersistence.class) {
            if (dataTag == null || data == null) {
                return ERROR_PARAM_NULL;
            }

            // A 65535-byte array is accepted; one of 65536 bytes returns -10.
            if (dataTag.equals("") || data.length > 65535) {
                return ERROR_PARAM_NULL;
            }
            getSimpleStorage().putBytes(dataTag, data);

            return RET_OK;
        }
    }

    /**
     * 获取数据
     * @param dataTag 数据的tag
     * @return 数据内容
     */
    public byte[] getData(String dataTag)
    {
        synchronized (DataPersistence.class) {
            if (dataTag == null || dataTag.equals("")) {
                return null;
            }
            // For a tag that was never stored, the result is whatever SimpleStorage returns.
            return getSimpleStorage().getBytes(dataTag);
        }
    }

    /**
     * 删除数据， 如果指定的tag不存在，直接返回0
     * @param dataTag 数据的tag
     * @return 如果tag为空，返回-10
     *         其他情况，返回0
     */
    public int deleteData(String dataTag)
    {
        synchronized (DataPersistence.class) {
            if (dataTag == null || dataTag.equals("")) {
                return ERROR_PARAM_NULL;
            }

            // No existence check is made, so removing an unknown tag still returns RET_OK.
            getSimpleStorage().remove(dataTag);

            return RET_OK;
        }
    }


    private DataPersistence(Context context)
    {
        //私有属性的初始化
        //应用程序安装路径
        appPackagePath = context.getApplicationInfo().sourceDir.getBytes();

        //应用程序包名
        appPackageName = context.getPackageName().getBytes();

        this.context = context;

        // Builds "<files dir>/datapersistence.data" and keeps its bytes in the platform default
        // charset.
        String path = context.getFilesDir().getAbsolutePath();
        path += "/" + fileName;
        dataFilePath = path.getBytes();

    }

    /**
     * Not locked itself; every caller already holds the class lock, which stops two storages from
     * being built.
     */
    private SimpleStorage getSimpleStorage() {
        if (simpleStorage != null) {
            return simpleStorage;
        }

        simpleStorage =  new SimpleStorage.Builder()
                .setEncrypt(true)
                .setName("pin")
                .build(context);

        return simpleStorage;
    }
}
