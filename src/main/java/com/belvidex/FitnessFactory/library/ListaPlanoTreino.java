/*
 * Holds an ordered list of training-plan exercises and answers lookups by plan letter, by exercise
 * class simple name, by sequence, by name or by id. The next and previous lookups scan in list
 * order and wrap to the first or last exercise of the same plan when nothing matches. A lazily
 * created shared instance comes from getSingletonInstance and is dropped by
 * removeSingletonInstance, while the constructors build independent lists. It also carries an
 * evolutions map that is set from outside.
 */
package com.belvidex.FitnessFactory.library;

import java.util.ArrayList;
import java.util.HashMap;

public class ListaPlanoTreino {

    /**
     * List order drives every search: "next" returns the first later entry whose sequence is
     * higher, not the smallest higher sequence, unless the list is sorted by sequence.
     */
    private ArrayList<SubPlanoTreino> planoTreino;
    /**
     * Stays null until setEvolucoesPlanoTreino is called; neither constructor creates it.
     */
    private HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino; //segunda representação os idGrupo vai ser o nome de cada grafico a se criar


    /**
     * Created lazily with no synchronization.
     */
    private static ListaPlanoTreino singletonInstance;


    public ListaPlanoTreino() {
        this.planoTreino = new ArrayList<>();
    }

    public static ListaPlanoTreino getSingletonInstance() {
        if (singletonInstance == null) {
            singletonInstance = new ListaPlanoTreino();
        }
        return singletonInstance;
    }


    /**
     * Clears the static instance, so the next getSingletonInstance call returns a new, empty list.
     */
    public void removeSingletonInstance() {
        singletonInstance = null;
    }


    /**
     * Copies the references into a new list; the exercise objects are shared with the caller.
     */
    public ListaPlanoTreino(ArrayList<? extends SubPlanoTreino> listaPlanoTreino) {
        this.planoTreino = new ArrayList<>(listaPlanoTreino);
    }

    public void insereExercicio(SubPlanoTreino exercicio) {
        this.planoTreino.add(exercicio);
    }


    public HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> getEvolucoesPlanoTreino() {
        return evolucoesPlanoTreino;
    }

    public void setEvolucoesPlanoTreino(HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino) {
        this.evolucoesPlanoTreino = evolucoesPlanoTreino;
    }

    public ArrayList<SubPlanoTreino> receberListaExercicios(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano() == plano) {
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios;
    }

    public int receberTotalExerciciosPorPlano(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano() == plano) {
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios.size();
    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosSemAlongamentos(char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();
        for (SubPlanoTreino exercicio : planoTreino) {
            // Stretches are excluded by exact class simple name "Alongamentos", so a subclass with
            // another name is kept.
            if (exercicio.getPlano() == plano && !exercicio.getClass().getSimpleName().equals("Alongamentos")) {
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPorIndice(int indice) {
        // Throws IndexOutOfBoundsException outside 0 to receberTamanho()-1.
        return planoTreino.get(indice);
    }

    public SubPlanoTreino receberExercicioPorId(String idPlano, char plano, String id) {
        for (SubPlanoTreino exercicio : planoTreino) {
            // idPlano must equal the class simple name exactly, while id is compared ignoring
            // case.
            if (exercicio.getClass().getSimpleName().equals(idPlano) && exercicio.getPlano() == plano && exercicio.getIdExercicio().equalsIgnoreCase(id))
                return exercicio;
        }
        return null;
    }

    public SubPlanoTreino receberProximoExercicio(int sequenciaAtual, char plano) {
        for (SubPlanoTreino exercicio : planoTreino) {
            // Sequences are parsed with Integer.parseInt, so a non-numeric one throws
            // NumberFormatException. With sequences 1, 2 and 3 in plan 'A' and current 3, nothing
            // matches and the first ('A', 1) is returned.
            if (exercicio.getPlano() == plano && Integer.parseInt(exercicio.getSequencia()) > sequenciaAtual) {
                return exercicio;
            }
        }

        return receberPrimeiroExercicio(plano);

    }

    public SubPlanoTreino receberProximoExercicio(String exercicio, int sequenciaAtual, char plano) {
        for (SubPlanoTreino ex : planoTreino) {
            if (ex.getClass().getSimpleName().equals(exercicio) && ex.getPlano() == plano && Integer.parseInt(ex.getSequencia()) > sequenciaAtual) {
                return ex;
            }
        }

        return receberPrimeiroExercicio(exercicio, plano);

    }

    public SubPlanoTreino receberAnteriorExercicio(int sequenciaAtual, char plano) {
        SubPlanoTreino exercicioAnterior = null;

        //procurar pelo ultimo
        for (SubPlanoTreino exercicio : planoTreino) {
            // Each earlier match overwrites the last, so the final one in list order wins; with
            // current 1 and no lower sequence, the plan's last exercise is returned.
            if (exercicio.getPlano() == plano && Integer.parseInt(exercicio.getSequencia()) < sequenciaAtual) {
                exercicioAnterior = exercicio;
            }
        }
        if (exercicioAnterior != null) {
            return exercicioAnterior;
        } else {
            return receberUltimoExercicio(plano);
        }
    }

    public SubPlanoTreino receberAnteriorExercicio(String exercicio, int sequenciaAtual, char plano) {
        SubPlanoTreino exercicioAnterior = null;

        //procurar pelo ultimo
        for (SubPlanoTreino ex : planoTreino) {
            if (ex.getClass().getSimpleName().equals(exercicio) && ex.getPlano() == plano && Integer.parseInt(ex.getSequencia()) < sequenciaAtual) {
                exercicioAnterior = ex;
            }
        }
        if (exercicioAnterior != null) {
            return exercicioAnterior;
        } else {
            return receberUltimoExercicio(exercicio, plano);
        }
    }

    public SubPlanoTreino receberPrimeiroExercicio(char plano) {
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano() == plano) {
                return exercicio;
            }
        }
        return null;
    }

    public SubPlanoTreino receberPrimeiroExercicio(String exercicio, char plano) {
        for (SubPlanoTreino ex : planoTreino) {
            if (ex.getClass().getSimpleName().equals(exercicio) && ex.getPlano() == plano) {
                return ex;
            }
        }
        return null;
    }

    public SubPlanoTreino receberUltimoExercicio(char plano) {
        SubPlanoTreino ultimoExercicio = null;
        //procurar pelo ultimo
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getPlano() == plano) {
                ultimoExercicio = exercicio;
            }
        }
        return ultimoExercicio;
    }

    public SubPlanoTreino receberUltimoExercicio(String exercicio, char plano) {
        SubPlanoTreino ultimoExercicio = null;
        //procurar pelo ultimo
        for (SubPlanoTreino ul : planoTreino) {
            if (ul.getClass().getSimpleName().equals(exercicio) && ul.getPlano() == plano) {
                ultimoExercicio = ul;
            }
        }
        return ultimoExercicio;
    }

    public String receberIdExerciciosPorNome(String exercicio) {
        for (SubPlanoTreino exerc : planoTreino) {
            // The reference check lets a null argument match an exercise whose name is null.
            if (exerc.getNome() == exercicio || (exercicio != null && exercicio.equals(exerc.getNome()))) {
                return exerc.getIdExercicio();
            }
        }
        return null;
    }

    public int receberExerciciosPorTipo(String exercicio, char plano) {
        int contarExercicios = 0;
        for (SubPlanoTreino ex : planoTreino) {
            if (ex.getClass().getSimpleName().equals(exercicio) && ex.getPlano() == plano) {
                contarExercicios++;
            }
        }
        return contarExercicios;
    }

    public int receberExerciciosPorPlano(char plano) {
        int contarExercicios = 0;
        for (SubPlanoTreino ex : planoTreino) {
            if (ex.getPlano() == plano) {
                contarExercicios++;
            }
        }
        return contarExercicios;
    }


    public int receberTamanho() {
        return planoTreino.size();
    }


    /**
     * Returns [specification, agonist muscle] for the first exercise with this name in any plan,
     * or null if there is none. Any class other than TreinoFuncional or Musculacao is cast to
     * Alongamentos, so another type throws ClassCastException, and a null getNome() throws
     * NullPointerException.
     */
    public ArrayList<String> receberEspecificacaoExercicios(String nome) {

        ArrayList<String> lista = new ArrayList<>();

        for (SubPlanoTreino sub : planoTreino) {
            if (sub.getNome().equals(nome)) {
                lista.add(sub.getEspecificacao());

                if (sub.getClass().getSimpleName().equalsIgnoreCase("TreinoFuncional")) {
                    TreinoFuncional funcional = (TreinoFuncional) sub;
                    lista.add(funcional.getMusculoAgonista());

                } else if (sub.getClass().getSimpleName().equalsIgnoreCase("Musculacao")) {
                    Musculacao musculacao = (Musculacao) sub;
                    lista.add(musculacao.getMusculoAgonista());

                } else {
                    Alongamentos alongamentos = (Alongamentos) sub;
                    lista.add(alongamentos.getMusculoAgonista());
                }
                return lista;
            }
        }

        return null;
    }

    public ArrayList<SubPlanoTreino> receberListaExerciciosPorTipo(String tipo, char plano) {
        ArrayList<SubPlanoTreino> listaExercicios = new ArrayList<>();
        for (SubPlanoTreino exercicio : planoTreino) {
            // The type match ignores case here, unlike the exact class-name checks in the methods
            // above.
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(tipo) && exercicio.getPlano() == plano) {
                listaExercicios.add(exercicio);
            }
        }
        return listaExercicios;
    }

    public SubPlanoTreino receberExerciciosPelaSequencia(String tipo, char plano, String sequencia) {
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(tipo) && exercicio.getPlano() == plano && exercicio.getSequencia().equalsIgnoreCase(sequencia)) {
                return exercicio;
            }
        }
        return null;
    }

    /**
     * Matches on type, name and sequence only; the plan letter is not checked.
     */
    public SubPlanoTreino receberExerciciosPelaSequenciaNome(String tipo, String nome, String sequencia) {
        for (SubPlanoTreino exercicio : planoTreino) {
            if (exercicio.getClass().getSimpleName().equalsIgnoreCase(tipo) && exercicio.getNome().equalsIgnoreCase(nome) && exercicio.getSequencia().equalsIgnoreCase(sequencia)) {
                return exercicio;
            }
        }
        return null;
    }

    /**
     * Looks up by list index, exactly like receberExerciciosPorIndice.
     */
    public SubPlanoTreino receberExercicioPorId(int posicao) {
        return planoTreino.get(posicao);
    }
}
