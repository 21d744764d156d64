/*
 * Shows a single media item full screen, either by loading a link in a web view or by opening a
 * file already saved on external storage. onCreate chooses between the two from the extras.
 * mostrarLink sets up and loads the web view. mostrarFicheiro builds the file path and hands
 * images to Picasso, pdfs to mostrarPdf and every other type to a video view. For a pdf,
 * mostrarPdf keeps the open descriptor and renderer in fields and lays out empty page views, which
 * mostrarPaginasVisiveis fills or empties as they scroll in and out of sight; the lifecycle
 * methods pause, resume and release whatever was set up.
 */
package com.belvidex.FitnessFactory;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.belvidex.FitnessFactory.library.ConstantsNew;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

/**
 * Shows one media item full screen. Opened in one of two ways:
 * - with "webViewDirectLink" (and optionally "webViewDirectLinkType", 2 = video): the link is
 *   loaded in a web view, and a video page may start playing by itself;
 * - with "type" (1 image, 2 video, 3 pdf, 4 audio), "media", "folder", "sub" and "startPosition"
 *   (DownloadMediaToCacheTask.openFullScreen): the file that task downloaded,
 *   "BelviDex - FitnessFactory&lt;folder&gt;/&lt;media&gt;.jpg|.pdf|.mp4" on external storage, is
 *   shown in an image view, a page-by-page pdf view, or a player that starts at startPosition ms.
 * On close it sets ConstantsNew.canMediaFullScreenOpen back to true, so the next media can open.
 */
public class MediaFullScreen extends AppCompatActivity {

    private WebView webView;
    private VideoView videoView;
    private ParcelFileDescriptor pdfDescritor;
    private PdfRenderer pdfRenderer;
    private ImageView[] paginasPdf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar for this window; the action bar is hidden separately just below.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.media_full_screen);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        Bundle extras = getIntent().getExtras();
        // Without extras the activity stays on the empty layout, and onDestroy still sets the open
        // flag back when it closes.
        if (extras == null) {
            return;
        }
        if (extras.containsKey("webViewDirectLink")) {
            mostrarLink(extras.getString("webViewDirectLink"), extras.getInt("webViewDirectLinkType", 0));
        } else {
            // Missing extras fall back to an image (type 1), an empty folder suffix and a start at
            // 0 ms.
            mostrarFicheiro(extras.getInt("type", 1), extras.getString("media"),
                    extras.getString("folder", ""), extras.getInt("startPosition", 0));
        }
    }

    private void mostrarLink(String link, int tipo) {
        webView = (WebView) findViewById(R.id.mediaFullScreenWebView);
        webView.setVisibility(View.VISIBLE);

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are on for pages that need them; pinch zoom works without
        // on-screen buttons; wide viewport plus overview mode fit the page width to the screen.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // A video link may start playing without a tap.
        if (tipo == 2) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }
        // Links followed inside the page stay in this view.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(link);
    }

    private void mostrarFicheiro(int tipo, String media, String folder, int startPosition) {
        // Same name and extension as DownloadMediaToCacheTask gives the finished file.
        String extensao = ".mp4";
        // Only types 1 and 3 change the extension, so type 2, audio (4) and any other value are
        // looked up as .mp4 and played in the video view.
        if (tipo == 1) {
            extensao = ".jpg";
        } else if (tipo == 3) {
            extensao = ".pdf";
        }
        // The folder extra is appended to the directory name with no separator, e.g. folder
        // "/treinos", media "aula1", type 2 gives ".../BelviDex -
        // FitnessFactory/treinos/aula1.mp4".
        File pasta = new File(Environment.getExternalStorageDirectory(), "BelviDex - FitnessFactory" + folder);
        File ficheiro = new File(pasta, media + extensao);

        if (tipo == 1) {
            ImageView imageView = (ImageView) findViewById(R.id.mediaFullScreenImage);
            imageView.setVisibility(View.VISIBLE);
            Picasso.get().load(ficheiro).into(imageView);
        } else if (tipo == 3) {
            mostrarPdf(ficheiro);
        } else {
            videoView = (VideoView) findViewById(R.id.mediaFullScreenVideo);
            videoView.setVisibility(View.VISIBLE);
            final MediaController mediaController = new MediaController(this);
            mediaController.setAnchorView(videoView);
            videoView.setMediaController(mediaController);
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    // The controls are shown as soon as the player is ready, so they are visible
                    // at the start without a tap.
                    mediaController.show();
                }
            });
            videoView.setVideoPath(ficheiro.getAbsolutePath());
            // VideoView keeps a seek requested before preparation and applies it once the file is
            // prepared, so playback begins at startPosition.
            videoView.seekTo(startPosition);
            videoView.start();
        }
    }

    /**
     * Lays out every page of the pdf, as wide as the screen, one under the other; only the pages
     * on screen hold a rendered bitmap.
     */
    private void mostrarPdf(File ficheiro) {
        findViewById(R.id.mediaFullScreenPdfScroll).setVisibility(View.VISIBLE);
        LinearLayout paginas = (LinearLayout) findViewById(R.id.mediaFullScreenPdfPages);

        ParcelFileDescriptor descritor = null;
        PdfRenderer renderer = null;
        try {
            descritor = ParcelFileDescriptor.open(ficheiro, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descritor);
            int largura = getResources().getDisplayMetrics().widthPixels;
            paginasPdf = new ImageView[renderer.getPageCount()];
            // Only page sizes are read here and rendering waits until a page is on screen; each
            // page is closed before the next opens because PdfRenderer allows one open page at a
            // time.
            for (int i = 0; i < renderer.getPageCount(); i++) {
                PdfRenderer.Page pagina = renderer.openPage(i);
                // Height keeps the page's aspect ratio at screen width, e.g. 1080 px wide and a
                // 612×792 page give 1080·792/612 = 1397 px; the floor of 1 avoids a zero-height
                // view.
                int altura = Math.max(1, (int) ((float) largura * pagina.getHeight() / pagina.getWidth()));
                pagina.close();

                ImageView imagemPagina = new ImageView(this);
                imagemPagina.setAdjustViewBounds(true);
                paginasPdf[i] = imagemPagina;
                paginas.addView(imagemPagina, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, altura));
            }
            // Ownership passes to the fields and the locals are nulled, so the finally block
            // closes descriptor and renderer only when setup failed part way.
            pdfDescritor = descritor;
            pdfRenderer = renderer;
            descritor = null;
            renderer = null;
            // Both listeners are needed: layout renders the first visible pages before any scroll
            // happens, and scroll changes update pages as they move.
            ViewTreeObserver observador = paginas.getViewTreeObserver();
            observador.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    mostrarPaginasVisiveis();
                }
            });
            observador.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mostrarPaginasVisiveis();
                }
            });
        } catch (IOException e) {
            // On failure the user sees the error toast and the screen closes; the finally block
            // releases whatever was opened.
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.media_full_screen_error), Toast.LENGTH_LONG).show();
            finish();
        } finally {
            if (renderer != null) {
                renderer.close();
            }
            if (descritor != null) {
                try {
                    descritor.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void mostrarPaginasVisiveis() {
        // After onDestroy clears pdfRenderer, or when no pdf was opened, late callbacks do
        // nothing.
        if (pdfRenderer == null || paginasPdf == null) {
            return;
        }
        Rect visivel = new Rect();
        for (int i = 0; i < paginasPdf.length; i++) {
            ImageView imagemPagina = paginasPdf[i];
            // getLocalVisibleRect returns true when any part of the page view is on screen.
            if (imagemPagina.getLocalVisibleRect(visivel)) {
                if (imagemPagina.getDrawable() == null) {
                    PdfRenderer.Page pagina = pdfRenderer.openPage(i);
                    // The bitmap matches the view: screen width by the height computed in
                    // mostrarPdf; it is filled white first so areas the page leaves undrawn do not
                    // show as transparent.
                    Bitmap bitmap = Bitmap.createBitmap(getResources().getDisplayMetrics().widthPixels,
                            imagemPagina.getLayoutParams().height, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    pagina.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    pagina.close();
                    imagemPagina.setImageBitmap(bitmap);
                }
            } else if (imagemPagina.getDrawable() != null) {
                // Pages scrolled off screen drop their bitmap, so only visible pages keep one and
                // scrolling back renders them again.
                imagemPagina.setImageDrawable(null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
        if (videoView != null) {
            videoView.pause();
        }
    }

    @Override
    protected void onResume() {
        // Only the web view is resumed; a video paused in onPause stays paused until the user
        // starts it from the controls.
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (videoView != null) {
            videoView.stopPlayback();
        }
        if (webView != null) {
            webView.destroy();
        }
        if (pdfRenderer != null) {
            // The renderer is closed before the descriptor it reads from.
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (pdfDescritor != null) {
            try {
                pdfDescritor.close();
            } catch (IOException ignored) {
            }
            pdfDescritor = null;
        }
        // Runs on every close, whichever path was shown, so the next media can open this screen.
        ConstantsNew.canMediaFullScreenOpen = true;
    }
}
