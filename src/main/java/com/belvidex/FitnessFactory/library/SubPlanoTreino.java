package com.belvidex.FitnessFactory.library;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;

/**
 * One exercise of a training plan. The subclasses (Musculacao, CardioFitness, TreinoFuncional,
 * Alongamentos, AulasGrupo) are told apart by their simple class names. Values are kept as the
 * server sends them, the text "null" included. Observers are told when the exercise image
 * arrives.
 */
public abstract class SubPlanoTreino extends Observable implements Comparable<SubPlanoTreino> {

    private char plano;
    private String nome;
    private String sequencia;
    private String especificacao;
    private String idExercicio;
    private String observacoes;

    private Bitmap imageExercise;
    private String video;
    private boolean finalizado;
    private Date datafinalizado;
    private int id_planoExercicio;
    private boolean colapsed;
    private final ArrayList<Record> lastRecord = new ArrayList<Record>();

    protected SubPlanoTreino(char plano, String nome, String sequencia, String especificacao, String idExercicio, String observacoes) {
        this.plano = plano;
        this.nome = nome;
        this.sequencia = sequencia;
        this.especificacao = especificacao;
        this.idExercicio = idExercicio;
        this.observacoes = observacoes;
    }

    public char getPlano() {
        return plano;
    }

    public String getNome() {
        return nome;
    }

    public String getSequencia() {
        return sequencia;
    }

    public void setSequencia(String sequencia) {
        this.sequencia = sequencia;
    }

    public String getEspecificacao() {
        return especificacao;
    }

    public String getIdExercicio() {
        return idExercicio;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    /** Null until the image has been loaded. */
    public Bitmap getImageExercise() {
        return imageExercise;
    }

    /** Stores the loaded image and tells the observers (call on the UI thread). */
    public void setImageExercise(Bitmap imageExercise) {
        this.imageExercise = imageExercise;
        setChanged();
        notifyObservers();
    }

    /** The server's video flag ("1" when there is a video, or "null"). */
    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public boolean getFinalizado() {
        return finalizado;
    }

    /** Marking the exercise finished records when; unmarking clears it. */
    public void setFinalizado(boolean finalizado) {
        this.finalizado = finalizado;
        this.datafinalizado = finalizado ? new Date() : null;
    }

    public Date getDatafinalizado() {
        return datafinalizado;
    }

    public void setId_planoExercicio(int id_planoExercicio) {
        this.id_planoExercicio = id_planoExercicio;
    }

    /** The last recorded values; the list itself, which callers update in place. */
    public ArrayList<Record> getLastRecord() {
        return lastRecord;
    }

    public void addLastRecord(Record record) {
        lastRecord.add(record);
    }

    public boolean isColapsed() {
        return colapsed;
    }

    public void setColapsed(boolean colapsed) {
        this.colapsed = colapsed;
    }

    /** By sequence number, ascending; a sequence that is not a number goes last. */
    @Override
    public int compareTo(SubPlanoTreino other) {
        return Integer.compare(sequenceNumber(this), sequenceNumber(other));
    }

    private static int sequenceNumber(SubPlanoTreino exercise) {
        try {
            return Integer.parseInt(exercise.getSequencia().trim());
        } catch (Exception e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * One last recorded value of the exercise for one evolution type.
     */
    public static class Record {
        public Integer id;
        public Integer idRelacaoEvolucaoGruposTreino;
        public String registo;
        public Integer idEvolucoesTreino;
        public String descricao;
        public String iconName;
        public String abreviatura;

        public Record(Integer id, Integer idRelacaoEvolucaoGruposTreino, String registo, Integer idEvolucoesTreino,
                      String descricao, String iconName, String abreviatura) {
            this.id = id;
            this.idRelacaoEvolucaoGruposTreino = idRelacaoEvolucaoGruposTreino;
            this.registo = registo;
            this.idEvolucoesTreino = idEvolucoesTreino;
            this.descricao = descricao;
            this.iconName = iconName;
            this.abreviatura = abreviatura;
        }
    }
}
