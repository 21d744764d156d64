/*
 * Downloads one media file, or its thumbnail, into a folder on external storage in the background,
 * resumes a partial download with an HTTP Range request and then updates the list row that started
 * it. doInBackground picks the URL and file names, returns early if the finished file is already
 * there, and otherwise streams into an extensionless temp file while posting progress. When the
 * stream ends, the temp file is renamed to the final name with its extension. onPostExecute then
 * either loads the thumbnail with Picasso or resets the row's download UI and opens the media full
 * screen or through the activity callback. The setters must be called before execute(), because
 * both methods read the fields they set.
 */
package com.belvidex.FitnessFactory.library;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.belvidex.FitnessFactory.MediaFullScreen;
import com.belvidex.FitnessFactory.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadMediaToCacheTask extends AsyncTask<Void, Void, Void> {

    File tempFile = null;
    File finalFile = null;
    Context context;
    /**
     * Selects the thumbnail link, the .jpg name and the "/Thumbs" subfolder, and switches
     * onPostExecute to the image-loading branch.
     */
    Boolean thumbnail = false; //esta a receber a thumbnail?
    ProgressBar ProgressBar;

    ImageView itemImageViewMensagem;
    ImageView imageViewToHide;
    ImageButton imageViewStartDownload; //imageview que contem o play para dar inico ao video
    String folder;

    Integer type;
    MediaItem item;
    /**
     * Index into ConstantsNew.isDownloadingList, cleared when the download ends, and also the
     * value passed to MediaDownLoadAtivity.openMedia.
     */
    Integer position; //actual position of this elements

    /**
     * By default a finished download opens full screen; setOpenOnAtivity turns this off.
     */
    boolean openFullScreen = true;
    boolean openOnAtivity = false;
    MediaDownLoadAtivity mediaDownLoadAtivityToOpen;


    /**
     * item must be non-null, since its type code is read here once and kept in type.
     */
    public DownloadMediaToCacheTask(Integer position, ProgressBar mProgressBar, ImageView imageViewMensagem, MediaItem item, Context context, String folder) {
        this.itemImageViewMensagem = imageViewMensagem;
        this.type = item.getIdTiposMedia();
        this.item = item;
        this.context = context;
        ProgressBar = mProgressBar;
        this.position = position;
        this.folder = folder;
    }

    public void setImageViewToHide(ImageView imageViewToHide) {
        this.imageViewToHide = imageViewToHide;
    }


    /**
     * Mudar se a imageView a ser editada é as thumbnails ou se é o media em vez das thumbnails
     *
     * @param thumbnail
     */
    public void setThumbnail(Boolean thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Imagem flutuar que deve ser alterada para o play quando o download terminar
     *
     * @param imageViewStartDownload
     */
    public void setImageViewStartDownload(ImageButton imageViewStartDownload) {
        this.imageViewStartDownload = imageViewStartDownload;
    }

    @Override
    protected Void doInBackground(Void... params) {
        int count;
        if (!thumbnail) {
            Log.d("TESTE2", "Comecei download da menssagem ");
        }


        StringBuilder linkDownload = new StringBuilder("");
        //se for para preencher o thumbanil
        if (thumbnail) {
            linkDownload.append(item.getLinkThumbnail());
        } else {
            linkDownload.append(item.getLink());
        }

        // The temp name is the bare media name and the final name adds an extension: .mp4 by
        // default, .jpg for type 1 or any thumbnail, .pdf for type 3. For example, media "abc"
        // with type 3 downloads to "abc" and becomes "abc.pdf".
        String fileNameTempTimUrl = item.getMedia();
        String fileNameTempTimUrlFinalTemp = fileNameTempTimUrl + ".mp4";

        if (type == 1 || thumbnail) {
            fileNameTempTimUrl = item.getMedia();
            fileNameTempTimUrlFinalTemp = item.getMedia() + ".jpg";
        } else if (type == 3) {
            fileNameTempTimUrl = item.getMedia();
            fileNameTempTimUrlFinalTemp = item.getMedia() + ".pdf";
        }

        // folder is appended to the prefix with no separator, so it yields a subdirectory only if
        // it begins with "/"; the directory is not created here.
        File directorytempFile = new File(Environment.getExternalStorageDirectory(), "BelviDex - FitnessFactory" + folder);

        if (thumbnail)
            directorytempFile = new File(Environment.getExternalStorageDirectory(), "BelviDex - FitnessFactory" + folder + "/Thumbs");

        finalFile = new File(directorytempFile, fileNameTempTimUrlFinalTemp);

        // A file under its final name counts as complete, so no request is made; onPostExecute
        // still runs and can open it.
        if (finalFile.exists()) {
            ConstantsNew.downloadMediaToCacheTaskList.remove(this);
            return null;
        }

        // Partial bytes from an earlier run stay in this file, and its length is the resume offset
        // sent in the Range header.
        tempFile = new File(directorytempFile, fileNameTempTimUrl);


        InputStream input = null;
        FileOutputStream output = null;

        try {
            URL urlVar = new URL(String.valueOf(linkDownload));
            URLConnection connection = urlVar.openConnection();
            // The first connection only supplies the total size for the percentage (-1 if the
            // server gives none); the second carries the Range request and delivers the data.
            int length = connection.getContentLength();
            URLConnection rangeConnection = urlVar.openConnection();
            input = getRemote(rangeConnection, tempFile.length());
            if (input == null)
                throw new IOException("Remote stream unavailable");

            // Output stream
            if (tempFile.length() > 0 && !(rangeConnection instanceof HttpURLConnection
                    && ((HttpURLConnection) rangeConnection).getResponseCode() != HttpURLConnection.HTTP_PARTIAL))
                output = new FileOutputStream(tempFile, true);
            else
                output = new FileOutputStream(tempFile);

            byte buffer[] = new byte[1024];

            long total = 0;

            if (input != null) {

                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    // Progress uses the temp file's size, so earlier resumed bytes count too: with
                    // length 2000 and 500 bytes on disk, the bar shows 25.
                    total = tempFile.length();
                    double processo = (int) (((double) total / length) * 100);
                    double finalProcesso = processo;
                    if (ProgressBar != null) {
                        // The bar is updated through post() because this loop runs off the UI
                        // thread.
                        ProgressBar.post(new Runnable() {
                            public void run() {
                                ProgressBar.setProgress((int) finalProcesso);
                            }
                        });
                    }
                }

            }
            output.close();

            ConstantsNew.downloadMediaToCacheTaskList.remove(this);
            finalFile = new File(directorytempFile, fileNameTempTimUrlFinalTemp);
            // The final name appears only after the stream is fully read, which is why the
            // finalFile.exists() checks later mean the download finished.
            tempFile.renameTo(finalFile);

        } catch (MalformedURLException e) {
            Log.d("TESTE2", "Acabei a meio o download da menssagem ");
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("TESTE2", "Acabei a meio o download da menssagem ");
            e.printStackTrace();
        } finally {
            // Removing again in finally takes the task out of the shared list on the error paths
            // as well.
            ConstantsNew.downloadMediaToCacheTaskList.remove(this);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }


    /**
     * After completing background task
     * hide the progress bar and open the downloaded media
     **/
    @Override
    protected void onPostExecute(Void success) {
        // Set the bitmap into ImageView

        if (thumbnail) {
            Picasso.get().load(finalFile).into(itemImageViewMensagem);
            Log.d("TESTE2", "var -> " + finalFile.length());
            // The placeholder is hidden only when the thumbnail file exists and is non-empty, so a
            // failed download leaves it visible.
            if (imageViewToHide != null && finalFile.exists() && finalFile.length() != 0)
                imageViewToHide.setVisibility(View.GONE);
        } else {
            if (imageViewStartDownload != null)
                imageViewStartDownload.setImageResource(R.drawable.play);
            if (ProgressBar != null) {
                ProgressBar.setVisibility(View.GONE);
            }
            if (position != null) {
                ConstantsNew.isDownloadingList.set(position, false);
            }
            // Full screen takes priority over the activity callback, and neither runs if the
            // download did not produce the final file.
            if (openFullScreen && finalFile.exists()) {
                openFullScreen(context, item, 0, folder);
            } else if (openOnAtivity && mediaDownLoadAtivityToOpen != null && finalFile.exists()) {
                mediaDownLoadAtivityToOpen.openMedia(position);
            }
            Log.d("TESTE2", "Acabei download da menssagem ");

        }
    }


    /**
     * Abre o media em ecrã inteiro
     */

    public static void openFullScreen(Context context, MediaItem item, int position, String folder) {

        // The shared flag is cleared before launching, so later calls do nothing until something
        // sets it back to true; context must be an AppCompatActivity for the casts below.
        if (ConstantsNew.canMediaFullScreenOpen) {
            ConstantsNew.canMediaFullScreenOpen = false;
            Intent intent = new Intent(context, MediaFullScreen.class);
            intent.putExtra("type", item.getIdTiposMedia());
            intent.putExtra("media", item.getMedia());
            intent.putExtra("folder", folder);
            intent.putExtra("sub", "");
            intent.putExtra("startPosition", position);
            ((AppCompatActivity) context).startActivityForResult(intent, 8000);
            ((AppCompatActivity) context).overridePendingTransition(R.anim.fade_in_media, R.anim.fade_out_media);
        }
    }


    /**
     * Asks for bytes from fileLength onward; with 0 the header is "bytes=0-", meaning the whole
     * file. Returns null on an I/O failure, which doInBackground turns into an IOException.
     */
    private InputStream getRemote(URLConnection connection, long fileLength) {
        try {
            connection.setRequestProperty("Range", "bytes=" + fileLength + "-");
            connection.connect();
            return connection.getInputStream();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * getIdTiposMedia is the type code that picks the extension (1 → .jpg, 3 → .pdf, otherwise
     * .mp4), and getMedia is the base file name.
     */
    public interface MediaItem {

        public String getLink();
        public String getLinkThumbnail();
        public int getIdTiposMedia();
        public String getMedia();
    }

    /**
     * Setting true disables the activity callback; setting false leaves openOnAtivity as it was.
     */
    public void setOpenFullScreen(boolean openFullScreen) {
        this.openFullScreen = openFullScreen;
        if(openFullScreen)
            this.openOnAtivity = false;
    }

    /**
     * Enabling the callback disables full screen and keeps the listener; disabling it drops the
     * listener but leaves openFullScreen unchanged.
     */
    public void setOpenOnAtivity(boolean openOnAtivity, MediaDownLoadAtivity mediaDownLoadAtivityToOpen) {
        this.openOnAtivity = openOnAtivity;
        if(openOnAtivity){
            this.openFullScreen = false;
            this.mediaDownLoadAtivityToOpen = mediaDownLoadAtivityToOpen;
        }else{
            this.mediaDownLoadAtivityToOpen = null;
        }
    }

    public interface MediaDownLoadAtivity {
        void openMedia(int position);
    }
}
