// Stand-in for com.microsoft.projectoxford.face.FaceServiceRestClient of the Project Oxford face
// client library. No face service is reached: every answer is worked out in process from the
// images, persons and faces this client was given.
// - detect decodes the image. A picture with no contrast at all (blank) holds no face; otherwise one
//   face is reported, its rectangle the centred square of half the shorter side, its faceId derived
//   from the image bytes (the same image gives the same faceId). What the face looks like is kept
//   as a 64-bit signature: the brightness of an 8 x 8 grid over the rectangle, each cell above or
//   below the mean. Re-encoding or rescaling a picture leaves the signature (nearly) as it was.
// - Persons and their faces live in memory in large person groups; a group springs into being the
//   first time it is named (the app expects its group to exist on the service already).
// - train takes a snapshot of the group's persons and faces; identify compares each detected face
//   with the faces of that snapshot (a group never trained has no one to find).
//   Confidence = share of equal signature bits; candidates from 0.9 up, best first.
package com.microsoft.projectoxford.face;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.microsoft.projectoxford.face.contract.AddPersistedFaceResult;
import com.microsoft.projectoxford.face.contract.Candidate;
import com.microsoft.projectoxford.face.contract.CreatePersonResult;
import com.microsoft.projectoxford.face.contract.Face;
import com.microsoft.projectoxford.face.contract.FaceRectangle;
import com.microsoft.projectoxford.face.contract.IdentifyResult;
import com.microsoft.projectoxford.face.rest.ClientException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FaceServiceRestClient implements FaceServiceClient {
    /** Lowest confidence at which identify names a person. */
    private static final double CONFIDENCE_THRESHOLD = 0.9;
    /** Cells per side of the brightness grid behind a face signature. */
    private static final int GRID = 8;
    /** Brightness difference (0..255) between the darkest and brightest cell below which the image is blank. */
    private static final int MIN_CONTRAST = 12;
    private static final int MAX_FACE_IDS = 10;
    private static final int MAX_DECODE_SIDE = 2048;
    /** Rows and columns read per side of the face rectangle, at most. */
    private static final int SAMPLES = 128;

    private final String endpoint;
    private final String subscriptionKey;
    /** faceId from detect -> face signature. */
    private final Map<UUID, Long> detectedFaces = new HashMap<>();
    private final Map<String, Group> groups = new HashMap<>();

    public FaceServiceRestClient(String endpoint, String subscriptionKey) {
        this.endpoint = endpoint;
        this.subscriptionKey = subscriptionKey;
    }

    @Override
    public synchronized Face[] detect(InputStream imageStream, boolean returnFaceId, boolean returnFaceLandmarks,
                                      FaceAttributeType[] returnFaceAttributes) throws ClientException, IOException {
        // returnFaceLandmarks and returnFaceAttributes are ignored here, while the service fills
        // in landmarks and attributes when they are asked for.
        checkKey();
        byte[] bytes = readAll(imageStream);
        Bitmap bitmap = decode(bytes);
        FaceRectangle rectangle = faceRectangleOf(bitmap);
        Long signature = signatureOf(bitmap, rectangle);
        if (signature == null) {
            return new Face[0];
        }
        UUID faceId = UUID.nameUUIDFromBytes(bytes);
        // Face ids stay in this map for as long as the client lives, while the service forgets a
        // detected face id 24 hours after detection. Each client here also keeps its own map, so
        // an id detected through another client gives FaceNotFound in identify.
        detectedFaces.put(faceId, signature);
        Face face = new Face();
        face.faceRectangle = rectangle;
        if (returnFaceId) {
            face.faceId = faceId;
        }
        return new Face[]{face};
    }

    @Override
    public synchronized CreatePersonResult createPersonInLargePersonGroup(String largePersonGroupId, String name,
                                                                          String userData) throws ClientException {
        checkKey();
        if (name == null || name.isEmpty()) {
            throw new ClientException("BadArgument: person name is empty.");
        }
        Group group = groupFor(largePersonGroupId);
        Person person = new Person(UUID.randomUUID(), name, userData);
        group.persons.put(person.personId, person);
        CreatePersonResult result = new CreatePersonResult();
        result.personId = person.personId;
        return result;
    }

    @Override
    public synchronized AddPersistedFaceResult addPersonFaceInLargePersonGroup(String largePersonGroupId, UUID personId,
                                                                               InputStream imageStream, String userData,
                                                                               FaceRectangle targetFace)
            throws ClientException, IOException {
        checkKey();
        Person person = groupFor(largePersonGroupId).persons.get(personId);
        if (person == null) {
            throw new ClientException("PersonNotFound: person " + personId + " is not in group " + largePersonGroupId + ".");
        }
        Bitmap bitmap = decode(readAll(imageStream));
        FaceRectangle rectangle = targetFace != null ? targetFace : faceRectangleOf(bitmap);
        Long signature = signatureOf(bitmap, rectangle);
        if (signature == null) {
            throw new ClientException("InvalidImage: there is no face in the image or in the target rectangle.");
        }
        UUID persistedFaceId = UUID.randomUUID();
        person.faces.put(persistedFaceId, signature);
        AddPersistedFaceResult result = new AddPersistedFaceResult();
        result.persistedFaceId = persistedFaceId;
        return result;
    }

    @Override
    public synchronized void trainLargePersonGroup(String largePersonGroupId) throws ClientException {
        checkKey();
        Group group = groupFor(largePersonGroupId);
        Map<UUID, List<Long>> snapshot = new LinkedHashMap<>();
        for (Person person : group.persons.values()) {
            if (!person.faces.isEmpty()) {
                snapshot.put(person.personId, new ArrayList<>(person.faces.values()));
            }
        }
        // Training is done by the time this returns. On the service, training runs in the
        // background, its status has to be polled, and identify on a group whose training has not
        // finished fails instead of finding no one.
        group.trained = snapshot;
    }

    @Override
    public synchronized IdentifyResult[] identityInLargePersonGroup(String largePersonGroupId, UUID[] faceIds,
                                                                    int maxNumOfCandidatesReturned) throws ClientException {
        checkKey();
        if (faceIds == null || faceIds.length == 0 || faceIds.length > MAX_FACE_IDS) {
            throw new ClientException("BadArgument: between 1 and " + MAX_FACE_IDS + " face ids are needed.");
        }
        if (maxNumOfCandidatesReturned < 1) {
            throw new ClientException("BadArgument: maxNumOfCandidatesReturned must be at least 1.");
        }
        Map<UUID, List<Long>> trained = groupFor(largePersonGroupId).trained;
        IdentifyResult[] results = new IdentifyResult[faceIds.length];
        for (int i = 0; i < faceIds.length; i++) {
            Long signature = faceIds[i] == null ? null : detectedFaces.get(faceIds[i]);
            if (signature == null) {
                throw new ClientException("FaceNotFound: face " + faceIds[i] + " was not detected by this service.");
            }
            List<Candidate> candidates = new ArrayList<>();
            for (Map.Entry<UUID, List<Long>> entry : trained.entrySet()) {
                double best = 0;
                for (Long face : entry.getValue()) {
                    best = Math.max(best, similarity(signature, face));
                }
                if (best >= CONFIDENCE_THRESHOLD) {
                    Candidate candidate = new Candidate();
                    candidate.personId = entry.getKey();
                    candidate.confidence = best;
                    candidates.add(candidate);
                }
            }
            Collections.sort(candidates, new Comparator<Candidate>() {
                @Override
                public int compare(Candidate a, Candidate b) {
                    return Double.compare(b.confidence, a.confidence);
                }
            });
            IdentifyResult result = new IdentifyResult();
            result.faceId = faceIds[i];
            result.candidates = new ArrayList<>(
                    candidates.subList(0, Math.min(maxNumOfCandidatesReturned, candidates.size())));
            results[i] = result;
        }
        return results;
    }

    /**
     * Any key that is not blank passes here, while the service checks the key itself and rejects a
     * wrong one.
     */
    private void checkKey() throws ClientException {
        if (subscriptionKey == null || subscriptionKey.trim().isEmpty()) {
            throw new ClientException("Access denied due to invalid subscription key (endpoint " + endpoint + ").");
        }
    }

    private Group groupFor(String largePersonGroupId) throws ClientException {
        if (largePersonGroupId == null || largePersonGroupId.isEmpty()) {
            throw new ClientException("BadArgument: large person group id is empty.");
        }
        Group group = groups.get(largePersonGroupId);
        if (group == null) {
            group = new Group();
            groups.put(largePersonGroupId, group);
        }
        return group;
    }

    private static byte[] readAll(InputStream in) throws ClientException, IOException {
        if (in == null) {
            throw new ClientException("BadArgument: no image.");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static Bitmap decode(byte[] bytes) throws ClientException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        Bitmap bitmap = null;
        if (bounds.outWidth > 0 && bounds.outHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // Large images are decoded at a halved scale until no side exceeds MAX_DECODE_SIDE,
            // while the service refuses images beyond its size limits instead of scaling them
            // down.
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_DECODE_SIDE) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }
        if (bitmap == null) {
            throw new ClientException("InvalidImage: the image could not be decoded.");
        }
        return bitmap;
    }

    private static FaceRectangle faceRectangleOf(Bitmap bitmap) {
        int side = Math.max(1, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2);
        FaceRectangle rectangle = new FaceRectangle();
        rectangle.width = side;
        rectangle.height = side;
        rectangle.left = (bitmap.getWidth() - side) / 2;
        rectangle.top = (bitmap.getHeight() - side) / 2;
        return rectangle;
    }

    /** The face signature of the rectangle, or null when it holds no face (blank or too small). */
    private static Long signatureOf(Bitmap bitmap, FaceRectangle rectangle) {
        int left = Math.max(0, rectangle.left);
        int top = Math.max(0, rectangle.top);
        int right = Math.min(bitmap.getWidth(), rectangle.left + rectangle.width);
        int bottom = Math.min(bitmap.getHeight(), rectangle.top + rectangle.height);
        int width = right - left;
        int height = bottom - top;
        if (width < GRID || height < GRID) {
            return null;
        }
        long[] sums = new long[GRID * GRID];
        int[] counts = new int[GRID * GRID];
        int[] row = new int[width];
        int rowStep = Math.max(1, height / SAMPLES);
        int columnStep = Math.max(1, width / SAMPLES);
        for (int y = 0; y < height; y += rowStep) {
            bitmap.getPixels(row, 0, width, left, top + y, width, 1);
            int cellRow = y * GRID / height;
            for (int x = 0; x < width; x += columnStep) {
                int pixel = row[x];
                int brightness = (299 * ((pixel >> 16) & 0xff) + 587 * ((pixel >> 8) & 0xff) + 114 * (pixel & 0xff)) / 1000;
                int cell = cellRow * GRID + x * GRID / width;
                sums[cell] += brightness;
                counts[cell]++;
            }
        }
        double[] cells = new double[GRID * GRID];
        double min = Double.MAX_VALUE;
        double max = -1;
        double mean = 0;
        for (int i = 0; i < cells.length; i++) {
            cells[i] = counts[i] == 0 ? 0 : (double) sums[i] / counts[i];
            min = Math.min(min, cells[i]);
            max = Math.max(max, cells[i]);
            mean += cells[i] / cells.length;
        }
        if (max - min < MIN_CONTRAST) {
            return null;
        }
        long signature = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] > mean) {
                signature |= 1L << i;
            }
        }
        return signature;
    }

    private static double similarity(long a, long b) {
        return 1.0 - Long.bitCount(a ^ b) / (double) (GRID * GRID);
    }

    private static final class Group {
        final Map<UUID, Person> persons = new LinkedHashMap<>();
        /** personId -> face signatures, as of the last training. */
        Map<UUID, List<Long>> trained = new LinkedHashMap<>();
    }

    private static final class Person {
        final UUID personId;
        final String name;
        final String userData;
        final Map<UUID, Long> faces = new LinkedHashMap<>();

        Person(UUID personId, String name, String userData) {
            this.personId = personId;
            this.name = name;
            this.userData = userData;
        }
    }
}
