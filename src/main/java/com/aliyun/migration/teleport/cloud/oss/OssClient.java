/*
 * Wraps one OSS SDK client bound to a single bucket and offers upload, download, listing,
 * deletion, presigned-link, browser post-policy and tagging calls on it. The constructor decrypts
 * and completes the given SinkProperties, then init builds the client from plain keys or from keys
 * plus a security token. Every later call uses that client and the bucket read once at
 * construction. Most calls log their start and result through formatMessageInfo, keyed by a
 * caller-supplied uid. After close shuts the client down, the instance has no working client left.
 */
package com.aliyun.migration.teleport.cloud.oss;

import com.aliyun.migration.teleport.cloud.entity.SinkProperties;
import com.aliyun.migration.teleport.cloud.entity.TeleportOssAccountVO;
import com.aliyun.migration.teleport.cloud.enums.CloudAccessType;
import com.aliyun.migration.teleport.common.constants.TeleportStatusCode;
import com.aliyun.migration.teleport.common.exceptions.TeleportException;
import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.common.utils.BinaryUtil;
import com.aliyun.oss.internal.Mimetypes;
import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.AppendObjectRequest;
import com.aliyun.oss.model.AppendObjectResult;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.DeleteObjectsRequest;
import com.aliyun.oss.model.DeleteObjectsResult;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ListObjectsRequest;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.OSSObjectSummary;
import com.aliyun.oss.model.ObjectListing;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.PolicyConditions;
import com.aliyun.oss.model.PutObjectRequest;
import com.aliyun.oss.model.PutObjectResult;
import com.aliyun.oss.model.TagSet;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

public class OssClient {

    private static final Logger log = LoggerFactory.getLogger(OssClient.class);

    /**
     * The single SDK client shared by every method; it is built once in the constructor and shut
     * down by close.
     */
    private final OSS oss;

    private final String bucket;

    // 默认上传链接过期时间 5 分钟
    public static final int DEFAULT_UPLOAD_EXPIRE_MINUTES = 5;

    // 默认下载链接过期时间 12 小时
    public static final int DEFAULT_DOWNLOAD_EXPIRE_MINUTES = 720;

    // 默认支持最大文件大小 100 mb
    public static final int DEFAULT_UPLOAD_MAX_SIZE_MB = 100;

    public static final int DEFAULT_UPLOAD_BUFFER_SIZE = 1000;

    private final SinkProperties properties;

    /**
     * decrypt runs on the caller's own object before any field is read, so the bucket, endpoint
     * and credentials used below are the values after it. A missing login type is written back
     * into that same object as STS before init switches on it.
     */
    public OssClient(SinkProperties properties) {
        properties.decrypt();
        if (properties.getLoginType() == null){
            properties.setLoginType(CloudAccessType.STS);
        }
        this.bucket = properties.getBucket();
        this.properties = properties;
        this.oss = this.init(properties);
    }

    /**
     * AK builds from the key id and secret alone, and STS adds the security token. Any other login
     * type throws OSS_CLIENT_ERROR, so construction fails unless one of these two is set.
     */
    private OSS init(SinkProperties prop){
        switch (prop.getLoginType()){
            case AK:
                return new OSSClientBuilder().build(prop.getEndpoint(), prop.getAccessKeyId(), prop.getAccessKeySecret());
            case STS:
                return new OSSClientBuilder().build(prop.getEndpoint(), prop.getAccessKeyId(), prop.getAccessKeySecret() , prop.getSecurityToken());
            default:
                throw new TeleportException(TeleportStatusCode.OSS_CLIENT_ERROR);
        }
    }

    public void close(){
        if (this.oss != null){
            this.oss.shutdown();
        }
    }

    /**
     * Arguments are placed as uid, action, object, message. For example, ("PutObject", "a/b.txt",
     * "u1", "start") gives "[OSS] - u1 PutObject:a/b.txt: start".
     */
    private String formatMessageInfo(String action , String objectName , String uid , String message){
         return String.format("[OSS] - %s %s:%s: %s" , uid,action,objectName,message);
    }

    /**
     * Passes an empty map, which the overload below treats as no user metadata.
     */
    public void simpleUploadObject(String objectName , String content , String uid){
        simpleUploadObject(objectName , content , Map.of() , uid);
    }

    /**
     * Metadata is attached only for a non-null, non-empty map; otherwise the object is put with
     * default metadata. The string is sent as its UTF-8 bytes.
     */
    public void simpleUploadObject(String objectName , String content , Map<String,String> userMeta , String uid){
        log.info(formatMessageInfo("PutObject" , objectName , uid ,"start"));
        PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucket, objectName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
        if(!CollectionUtils.isEmpty(userMeta)){
            ObjectMetadata metadata = new ObjectMetadata();
            metadata.setUserMetadata(userMeta);
            putObjectRequest.setMetadata(metadata);
        }
        PutObjectResult result = this.oss.putObject(putObjectRequest);
        log.info(formatMessageInfo("PutObject" , objectName , uid ,"crc="+result.getServerCRC()));
    }

    /**
     * Builds the object by appending each string in order. The first append goes at position 0 and
     * each next one at the position the previous result returned; for example, "ab" then "cde" go
     * at 0 and then 2. One request object is reused, with only its position and stream changing.
     * An empty list makes no request.
     */
    public void simpleUploadList(String objectName , List<String> contents , String uid){
        log.info(formatMessageInfo("AppendObject" , objectName , uid ,"start"));
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("text/plain");
        long position = 0;
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(this.bucket, objectName, new ByteArrayInputStream("".getBytes()), metadata);
        for(String content : contents){
            appendObjectRequest.setPosition(position);
            appendObjectRequest.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            AppendObjectResult appendObjectResult = this.oss.appendObject(appendObjectRequest);
            position = appendObjectResult.getNextPosition();
        }
        log.info(formatMessageInfo("AppendObject" , objectName , uid ,"success"));
    }

    /**
     * Same append loop as simpleUploadList, but it pulls strings lazily from the iterator, so the
     * whole content need not be held in memory at once.
     */
    public void uploadIterator(String objectName , Iterator<String> iterator , String uid){
        log.info(formatMessageInfo("AppendObject" , objectName , uid ,"start"));
        ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType("text/plain");
        long position = 0;
        AppendObjectRequest appendObjectRequest = new AppendObjectRequest(this.bucket, objectName, new ByteArrayInputStream("".getBytes()), metadata);
        while(iterator.hasNext()){
            String content = iterator.next();
            appendObjectRequest.setPosition(position);
            appendObjectRequest.setInputStream(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
            AppendObjectResult appendObjectResult = this.oss.appendObject(appendObjectRequest);
            position = appendObjectResult.getNextPosition();
        }
        log.info(formatMessageInfo("AppendObject" , objectName , uid ,"success"));
    }

    public void uploadMultiPartFile(String objectName , String filePath , String uid){
        log.info(formatMessageInfo("MultipartUpload",objectName , uid , "start"));
        File sampleFile = new File(filePath);
        long fileLength = sampleFile.length();
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(this.bucket, objectName);

        ObjectMetadata metadata = new ObjectMetadata();
        // The content type comes from Mimetypes, guessed from the local file and the object name.
        if (metadata.getContentType() == null) {
            String type = Mimetypes.getInstance().getMimetype(new File(filePath), objectName);
            metadata.setContentType(type);
        }
        request.setObjectMetadata(metadata);

        InitiateMultipartUploadResult uploadResult = oss.initiateMultipartUpload(request);
        String uploadId = uploadResult.getUploadId();

        List<PartETag> partETags = new ArrayList<>();
        // Parts are 100 MB (104857600 bytes, within int range). A 250 MB file gives 250/100 = 2
        // whole parts plus a remainder, so partCount becomes 3; an empty file gives 0 parts.
        long partSize = 1024 * 1024 * 100;
        int partCount = (int) (fileLength / partSize);
        if (fileLength % partSize != 0) {
            partCount++;
        }
        try {
            // 遍历分片上传。
            for (int i = 0; i < partCount; i++) {
                long startPos = i * partSize;
                // Only the last part takes the remainder: in the 250 MB example, part 3 starts at
                // 200 MB and is 50 MB long. startPos is a long because partSize is a long.
                long curPartSize = (i + 1 == partCount) ? (fileLength - startPos) : partSize;
                UploadPartRequest uploadPartRequest = new UploadPartRequest();
                uploadPartRequest.setBucketName(this.bucket);
                uploadPartRequest.setKey(objectName);
                uploadPartRequest.setUploadId(uploadId);
                // Each part opens its own stream and skips to its offset, so the parts share no
                // read position; the stream is closed whether or not the part goes up.
                try (InputStream inputStream = new FileInputStream(sampleFile)) {
                    // 跳过已经上传的分片。
                    inputStream.skip(startPos);
                    uploadPartRequest.setInputStream(inputStream);
                    uploadPartRequest.setPartSize(curPartSize);
                    // Part numbers start at 1, and the ETags are collected in that order for the
                    // completion request.
                    uploadPartRequest.setPartNumber( i + 1);
                    UploadPartResult uploadPartResult = oss.uploadPart(uploadPartRequest);
                    partETags.add(uploadPartResult.getPartETag());
                }
            }
        } catch (IOException e) {
            // An IOException from opening or reading the file becomes a TeleportException. By then
            // the finally block has seen fewer ETags than parts and aborted the upload.
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR , this.formatMessageInfo("MultipartUpload",objectName , uid , "File upload failed"));
        } finally {
            // A part that failed leaves the upload unfinished: it is aborted, so its parts are dropped.
            if (partETags.size() < partCount) {
                oss.abortMultipartUpload(new AbortMultipartUploadRequest(this.bucket, objectName, uploadId));
            }
        }

        // Reached only when every part uploaded, since any exception leaves the method through the
        // finally block first.
        CompleteMultipartUploadRequest completeMultipartUploadRequest =
                new CompleteMultipartUploadRequest(this.bucket, objectName, uploadId, partETags);


        oss.completeMultipartUpload(completeMultipartUploadRequest);
        log.info(formatMessageInfo("MultipartUpload",objectName , uid , "success"));
    }

    /**
     * Reads the whole stream into memory in 2048-byte chunks before one PutObject. The stream is
     * not closed here and stays the caller's to close. A read failure becomes OSS_REQUEST_ERROR.
     */
    public void simpleUploadStream(String objectName , InputStream inputStream , String uid){
        log.info(formatMessageInfo("PutObject",objectName , uid , "start stream upload"));
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int len = 0;
            byte[] buf = new byte[2048];
            while ((len = bufferedInputStream.read(buf)) != -1) {
                byteArrayOutputStream.write(buf, 0, len);
            }
            byteArrayOutputStream.flush();

            PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucket, objectName, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
            ObjectMetadata metadata = new ObjectMetadata();
            putObjectRequest.setMetadata(metadata);
            this.oss.putObject(putObjectRequest);
            log.info(formatMessageInfo("PutObject",objectName , uid , "success"));
        } catch (IOException e) {
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR  , e);
        }
    }

    /**
     * Sends the buffer's current contents as one object; toByteArray takes a copy, so later writes
     * to the buffer are not included.
     */
    public void simpleUploadStream(String objectName , ByteArrayOutputStream byteArrayOutputStream , String uid){
        log.info(formatMessageInfo("PutObject",objectName , uid , "start output stream upload"));
        PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucket, objectName, new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
        ObjectMetadata metadata = new ObjectMetadata();
        putObjectRequest.setMetadata(metadata);
        this.oss.putObject(putObjectRequest);
        log.info(formatMessageInfo("PutObject",objectName , uid , "success"));
    }

    /**
     * The SDK reads the local file itself; no content type or user metadata is set here.
     */
    public void simpleUploadFile(String objectName , String filepath , String uid){
        log.info(formatMessageInfo("PutObject",objectName , uid , "start file upload"));
        PutObjectRequest putObjectRequest = new PutObjectRequest(this.bucket, objectName, new File(filepath));
        ObjectMetadata metadata = new ObjectMetadata();
        putObjectRequest.setMetadata(metadata);
        this.oss.putObject(putObjectRequest);
        log.info(formatMessageInfo("PutObject",objectName , uid , "success"));
    }

    /**
     * Writes the object to the local path and returns the object's metadata.
     */
    public ObjectMetadata simpleDownloadFile(String objectName , String filename , String uid){
        log.info(formatMessageInfo("GetObject",objectName , uid , objectName));
        return this.oss.getObject(new GetObjectRequest(this.bucket, objectName), new File(filename));
    }

    public String simpleReadText(String objectName , String uid) throws IOException {
        log.info(formatMessageInfo("GetObject",objectName , uid , "simpleReadText"));
        String content = "";
        // Keys ending in "/" are treated as directory markers and return an empty string without
        // any request.
        if (objectName.endsWith("/")){
            log.warn("[OSS] object:{} is a directory, skip read" ,objectName);
            return content;
        }
        try(
                OSSObject ossObject = this.oss.getObject(this.bucket, objectName);
                InputStream inputStream = ossObject.getObjectContent();
                /**
                 * 字节数组不需要关闭
                 */
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()
        ){
            byte[] readBuffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = inputStream.read(readBuffer)) != -1) {
                byteArrayOutputStream.write(readBuffer, 0, bytesRead);
            }
            // Decoding happens once after all bytes are collected, so a UTF-8 character split
            // across two 1024-byte reads still decodes correctly.
            content = byteArrayOutputStream.toString(StandardCharsets.UTF_8);
        }
        return content;
    }

    public void simpleReadline(String objectName , Consumer<String> consumer , String uid) {
        // The existence check costs an extra request, but it makes a missing object log a warning
        // and return without calling the consumer, instead of failing on the read.
        if (!isFileExists(objectName , uid)) {
            log.warn(formatMessageInfo("GetObject",objectName , uid , "文件不存在:"+objectName));
            return;
        }
        try(
                OSSObject ossObject = this.oss.getObject(this.bucket, objectName);
                InputStream inputStream = ossObject.getObjectContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)))
        {
            String line;
            // Each line is passed without its line terminator. The consumer runs while the
            // object's stream is still open.
            while ((line = reader.readLine()) != null) {
                consumer.accept(line);
            }
        } catch (IOException e) {
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR , this.formatMessageInfo("GetObject",objectName , uid , "Error consuming file:" + objectName));
        }
    }

    public MultipartFile convertToMultipartFile(String objectName , String filename , String uid){
        this.simpleDownloadFile(objectName,filename , uid);
        File file = new File(filename);
        try{
            // MockMultipartFile copies the file's bytes into memory, which is what lets the local
            // file be deleted right after. The content type is left null, and both names are the
            // local file name.
            MultipartFile cmdFile = new MockMultipartFile(file.getName(), file.getName(), null , new FileInputStream(file));
            file.delete();
            return cmdFile;
        }catch (Exception e){
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR , this.formatMessageInfo("ConvertToMultipartFile",objectName , uid , "File conversion error"));
        }
    }

    public void deleteFile(String objectName , String uid){
        // No logging and no existence check are done here, and the uid is not used.
        this.oss.deleteObject(this.bucket, objectName);
    }

    public void deleteMultiFiles(List<String> objectList , String uid) throws UnsupportedEncodingException {
        log.info(formatMessageInfo("DeleteObjects",String.join("," , objectList) , uid , "start delete multi objs"));
        // All keys go in one batch request. With encoding type "url", the returned deleted names
        // come back URL-encoded.
        DeleteObjectsResult deleteObjectsResult = this.oss.deleteObjects(new DeleteObjectsRequest(this.bucket).withKeys(objectList).withEncodingType("url"));
        List<String> deletedObjects = deleteObjectsResult.getDeletedObjects();
        for(String obj : deletedObjects){
            // 返回的对象名经过 URL 编码，需要解码
            String deleteObj = URLDecoder.decode(obj, StandardCharsets.UTF_8);
            log.info(formatMessageInfo("DeleteObjects",String.join("," , objectList) , uid , "result=" + deleteObj));
        }
    }

    /**
     * Deletes page by page: the keys from each listing page under the prefix go to one
     * deleteMultiFiles call. The checked encoding exception is rethrown as a RuntimeException
     * because the consumer cannot throw it.
     */
    public void deleteDirectory(String prefix , String uid) throws UnsupportedEncodingException {
        this.listObjectNames(prefix, list -> {
            List<String> keys = list.stream().map(OSSObjectSummary::getKey).toList();
            try {
                this.deleteMultiFiles(keys , uid);
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }
        } , uid);
    }

    /**
     * Collects every key under the prefix across all listing pages into one list; an empty list
     * means nothing matched.
     */
    public List<String> listObjectNames(String prefix , String uid) throws UnsupportedEncodingException {
        List<String> objNames = new ArrayList<>();
        listObjectNames(prefix, list -> {
            for(OSSObjectSummary ossObjectSummary : list){
                objNames.add(ossObjectSummary.getKey());
            }
        } , uid);
        return objNames;
    }

    /**
     * Pages through the listing. The first request has no marker, each next one starts at the
     * marker the previous page returned, and the loop stops once a page is not truncated. Empty
     * pages are never passed to the consumer.
     */
    public void listObjectNames(String prefix , Consumer<List<OSSObjectSummary>> consumer ,String uid) throws UnsupportedEncodingException {
        log.info(formatMessageInfo("ListObjects", prefix , uid ,""));
        String nextMarker = null;
        ObjectListing objectListing = null;
        do {
            ListObjectsRequest listObjectsRequest = new ListObjectsRequest(this.bucket).withPrefix(prefix)
                    .withMarker(nextMarker);

            objectListing = oss.listObjects(listObjectsRequest);
            if (!objectListing.getObjectSummaries().isEmpty()) {
                consumer.accept(objectListing.getObjectSummaries());
            }

            nextMarker = objectListing.getNextMarker();
        } while (objectListing.isTruncated());
    }

    /**
     * Only the bucket and key are checked; the uid is not used.
     */
    public boolean isFileExists(String objectName , String uid){
        return this.oss.doesObjectExist(this.bucket, objectName);
    }

    /**
     * The link is signed for the client's endpoint, then its host is rewritten to the public or
     * the internal form as requested.
     */
    public String getDownloadUrl(String objectName , boolean toPublic){
        // 720 minutes is 43,200,000 ms, and the 1000L keeps the product in long arithmetic.
        Date expiration = new Date(new Date().getTime() +  1000L * 60 * DEFAULT_DOWNLOAD_EXPIRE_MINUTES);
        URL url = oss.generatePresignedUrl(this.bucket, objectName, expiration);
        String urlString =  url.toString();
        if(toPublic){
            return this.toPublicUrl(urlString);
        }else{
            return this.toPrivateUrl(urlString);
        }
    }
    // oss-cn-shenzhen-internal可以返回为公网链接
    private String toPublicUrl(String url){
        // Removes every "-internal" occurrence, so "oss-cn-beijing-internal.aliyuncs.com" becomes
        // "oss-cn-beijing.aliyuncs.com". A URL without it is returned unchanged.
        if (!url.contains("-internal")) {
            return url;
        }
        return url.replace("-internal", "");
    }


    // oss-cn-shenzhen.aliyuncs.com 可以转为内网链接
    private String toPrivateUrl(String url){
        // An internal URL is returned as is, so "-internal" is never added twice.
        if (url.contains("-internal")) {
            return url;
        }
        // The group captures the region part, so "b.oss-cn-beijing.aliyuncs.com/k" becomes
        // "b.oss-cn-beijing-internal.aliyuncs.com/k". A host that doesn't match passes through
        // unchanged.
        String regex = "oss-([a-z0-9\\-]+)\\.aliyuncs\\.com";
        return url.replaceAll(regex, "oss-$1-internal.aliyuncs.com");
    }


    /**
     * Builds what a client needs to post an object directly: a policy allowing 0 to 104857600
     * bytes under keys starting with dir, valid for five minutes. Any failure is only logged, so
     * the caller may get a partly filled or empty VO rather than an exception.
     */
    public TeleportOssAccountVO getPostObjectPolicy(String dir){
        TeleportOssAccountVO vo = new TeleportOssAccountVO();
        try {
            // Five minutes, 300000 ms, stays in int range before widening.
            long expireEndTime = System.currentTimeMillis() + 1000 * 60 * DEFAULT_UPLOAD_EXPIRE_MINUTES;
            Date expiration = new Date(expireEndTime);
            PolicyConditions policyConditions = new PolicyConditions();
            policyConditions.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, DEFAULT_UPLOAD_MAX_SIZE_MB * 1024 * 1024);
            policyConditions.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);

            String postPolicy = oss.generatePostPolicy(expiration, policyConditions);
            byte[] binaryData = postPolicy.getBytes(StandardCharsets.UTF_8);
            // The policy JSON is handed out Base64-encoded, while the signature is calculated over
            // the raw policy text.
            String encodedPolicy = BinaryUtil.toBase64String(binaryData);
            String postSignature = oss.calculatePostSignature(postPolicy);

            vo.setAk(this.properties.getAccessKeyId());
            vo.setSecurityToken(this.properties.getSecurityToken());
            // The endpoint is handed out in its public form even when the client itself uses an
            // internal one. The expire value is given in seconds.
            vo.setEndpoint(this.toPublicUrl(this.properties.getEndpoint()));
            vo.setBucket(this.bucket);
            vo.setPolicy(encodedPolicy);
            vo.setSignature(postSignature);
            vo.setExpire(expireEndTime / 1000);
            vo.setDir(dir);
        } catch (Exception e) {
            log.error("getPostObjectInfo error:" , e);
        }
        return vo;
    }

    /**
     * 设置文件标签
     *
     * @param objectName 文件路径
     * @param tags       标签
     */
    public void setObjectTagging(String objectName, Map<String, String> tags) {
        log.info(formatMessageInfo("PutObjectTagging", objectName, "", "start"));
        try {
            // The SDK receives a mutable HashMap copy rather than the caller's map, which from
            // setSingleObjectTag is an immutable Map.of. Logs here carry an empty uid, and any
            // failure is logged and rethrown as OSS_REQUEST_ERROR.
            Map<String, String> tagsCopy = new HashMap<>(tags);
            this.oss.setObjectTagging(this.bucket, objectName, tagsCopy);
            log.info(formatMessageInfo("PutObjectTagging", objectName, "", "success"));
        } catch (Exception e) {
            log.error(formatMessageInfo("PutObjectTagging", objectName, "", "failed"), e);
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR, e);
        }
    }

    /**
     * 获取文件全部标签
     *
     * @param objectName    文件路径
     * @param uid           唯一标识
     * @return              标签
     */
    public Map<String, String> getObjectTagging(String objectName, String uid) {
        log.info(formatMessageInfo("GetObjectTagging", objectName, uid, "start"));
        try {
            // Any failure of the lookup is logged and rethrown as OSS_REQUEST_ERROR.
            TagSet tagSet = this.oss.getObjectTagging(this.bucket, objectName);
            Map<String, String> tags = tagSet.getAllTags();
            log.info(formatMessageInfo("GetObjectTagging", objectName, uid, "success"));
            return tags;
        } catch (Exception e) {
            log.error(formatMessageInfo("GetObjectTagging", objectName, uid, "failed"), e);
            throw new TeleportException(TeleportStatusCode.OSS_REQUEST_ERROR, e);
        }
    }

    /**
     * 设置单个文件标签
     *
     * @param objectName    文件路径
     * @param tagKey        标签key
     * @param tagValue      标签value
     */
    public void setSingleObjectTag(String objectName, String tagKey, String tagValue) {
        // Sends a tag set made of only this one pair; Map.of throws on a null key or value.
        this.setObjectTagging(objectName, Map.of(tagKey, tagValue));
    }

    /**
     * 获取文件标签
     *
     * @param objectName    文件路径
     * @param tagKey        标签
     * @param uid           唯一标识
     */
    public String getSingleObjectTag(String objectName, String tagKey, String uid) {
        // Returns null when the key is absent from the object's tags; a failed lookup throws from
        // getObjectTagging.
        Map<String, String> tags = this.getObjectTagging(objectName, uid);
        return tags.get(tagKey);
    }


}
