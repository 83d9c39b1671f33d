;; SELF output parser loaded by engineering.provider.self.parser.OutputParser (RT.load of its resource path).
(ns engineering.provider.self.parser.ParserUtils
  (:require [clojure.string :as str]))

(def default-labels ["FREQ" "SPL_P" "SPL_S" "SPL_ALPHA" "SPL_LBL" "SPL_BLUNT" "SPL_TIP" "SPL_TOTAL"])

(defn- tokens [line]
  (remove str/blank? (str/split (str/trim line) #"[\s,]+")))

(defn- numeric-row
  "The numbers of a line whose tokens all parse as numbers, else nil."
  [line]
  (let [toks (tokens line)]
    (when (seq toks)
      (try (mapv #(Double/valueOf ^String %) toks)
           (catch NumberFormatException _ nil)))))

(defn get-table-data
  "Double[][] of the numeric rows of the file at path."
  [path]
  (into-array (Class/forName "[Ljava.lang.Double;")
              (map #(into-array Double %) (keep numeric-row (str/split-lines (slurp path))))))

(defn get-column-labels
  "The default SELF labels, or the labels of a file: the tokens of its last
  non-blank line before the first numeric row."
  ([] default-labels)
  ([path]
   (->> (str/split-lines (slurp path))
        (take-while (complement numeric-row))
        (remove str/blank?)
        last
        tokens
        vec)))
